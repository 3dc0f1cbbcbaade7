package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;

/**
 * Transformer d'OpenDocument Spreadsheet (première feuille, zone remplie) vers un format d'image.
 * <p>
 * La feuille est insérée comme objet OLE ("Object 1/") dans un dessin maître (SheetInDrawMaster.odg),
 * l'objet est dimensionné sur la zone des cellules remplies, puis le dessin est exporté.
 * </p>
 */
public class TransformerOds2Img extends TransformerOdInDraw2ImgBase {

	/** Cellules prises en compte pour la zone remplie (valeurs, dates, textes, formules, attributs, objets, formats). */
	protected static final short FILTER_CELL = 695;

	/**
	 * Cached extraction of the master drawing. It is shared by all instances and is only read or
	 * written inside the synchronized getMaster.
	 */
	protected static File sMasterOd = null;

	@Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		Object vDocDraw = null;
		File vTempFile = null;
		OutputType vOutType = getOutputType(pParams);
		OoSrc vSrc = OoSrc.getOoSrc(pSrc);
		OoRes vRes = new OoRes(pRes);
		OoConnection vCon = OoConnectionPool.get().getConnection();
		try {
			// This test picks both the vector format used for rotation (EMF or SVM) and whether
			// the sheet content goes through the filter when it is injected.
			boolean vIsWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
			int vMarginTop = getMarginTop(pParams);
			int vMarginLeft = getMarginLeft(pParams);
			// These are total margins per axis. With left 500 and right 300, vWMargin is 800 and
			// is added once to the page width.
			int vWMargin = vMarginLeft + getMarginRight(pParams);
			int vHMargin = vMarginTop + getMarginBottom(pParams);
			XComponentLoader vCompLoader = vCon.getComponentLoader();

			// Construction de l'odg par injection de la feuille comme "Object 1" du dessin maître
			// (hors Windows, son content.xml passe d'abord par BugsOoFilter : paragraphes vides).
			includeInMaster(vSrc, getMaster(), "transformOds", !vIsWindows);

			// The drawing built by includeInMaster is loaded from the source's internal URI, so
			// the injection has to come first.
			vDocDraw = loadHidden(vCompLoader, vSrc.getInternalOoUri(vCon));
			XDrawPage vDrawPage = getFirstPage(vDocDraw);
			// L'objet OLE est la première forme de la première page du maître.
			XShape vOleShape = UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
			XPropertySet vProps_OleShape = UnoRuntime.queryInterface(XPropertySet.class, vOleShape);
			XSpreadsheetDocument vSheetDoc = UnoRuntime.queryInterface(XSpreadsheetDocument.class, vProps_OleShape.getPropertyValue("Model"));
			XSpreadsheet vSheet = UnoRuntime.queryInterface(XSpreadsheet.class,
					UnoRuntime.queryInterface(XIndexAccess.class, vSheetDoc.getSheets()).getByIndex(0));

			// Zone remplie : de la première cellule à la dernière colonne et la dernière ligne remplies.
			XCellRangesQuery vCellRangesQuery = UnoRuntime.queryInterface(XCellRangesQuery.class, vSheet);
			XSheetCellRanges vFilledCells = vCellRangesQuery.queryContentCells(FILTER_CELL);
			CellRangeAddress[] vCellRanges = vFilledCells.getRangeAddresses();
			// Starting at 0 means a sheet with no matching cell still yields the single cell (0,0)
			// as its range.
			int vMaxRow = 0, vMaxColumn = 0;
			for (int i = 0; i < vCellRanges.length; i++) {
				if (vCellRanges[i].EndColumn > vMaxColumn) vMaxColumn = vCellRanges[i].EndColumn;
				if (vCellRanges[i].EndRow > vMaxRow) vMaxRow = vCellRanges[i].EndRow;
			}
			XSheetCellRange vRange = UnoRuntime.queryInterface(XSheetCellRange.class, vSheet);
			// The range always starts at (0,0), so leading empty rows and columns are part of the
			// measured size.
			XPropertySet vPropSheetRange = UnoRuntime.queryInterface(XPropertySet.class, vRange.getCellRangeByPosition(0, 0, vMaxColumn, vMaxRow));
			Size vSize = (Size) vPropSheetRange.getPropertyValue("Size");

			// The dimensions-only output stops here, before any resizing. The finally block still
			// releases the loaded document.
			if (vOutType == OutputType.DIMS) {
				exportDims(vSrc, pParams, vSize, true, pRes);
				return;
			}
			// The shape is only sized after applyScale, and its result decides whether the
			// rotation branch runs.
			boolean vWithRotation = applyScale(vSrc, pParams, vSize, true);
			vOleShape.setSize(vSize);
			vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

			// The page is the content plus the margins. For example, 10000 x 5000 with 500 on
			// every side gives 11000 x 6000.
			XPropertySet vProps_DrawPage = setPageSize(vDrawPage, vSize.Width + vWMargin, vSize.Height + vHMargin);
			setPageBg(vDocDraw, vProps_DrawPage, pParams);

			if (vWithRotation) {
				// Rotation : le dessin est exporté en image vectorielle puis réimporté pivoté de 90°.
				vTempFile = OoSrc.createTempFile("transformOds", vIsWindows ? ".emf" : ".svm");
				String vTempURL = new OoRes(vTempFile).getInternalOoUri(vCon);
				storeTo(vDocDraw, vTempURL, vIsWindows ? "draw_emf_Export" : "draw_svm_Export");
				// The exported drawing is closed before vDocDraw is reassigned, because afterwards
				// only the new document is released in finally.
				UnoRuntime.queryInterface(XCloseable.class, vDocDraw).close(false);
				vDocDraw = loadHidden(vCompLoader, "private:factory/sdraw");
				vDrawPage = getFirstPage(vDocDraw);
				XMultiServiceFactory vDocMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
				XShape vGraphic = UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
				// Le graphique exporté contient déjà les marges.
				Size vPageSize = new Size(vSize.Width + vWMargin, vSize.Height + vHMargin);
				vGraphic.setPosition(new Point(0, 0));
				vGraphic.setSize(vPageSize);
				vDrawPage.add(vGraphic);
				XPropertySet vProps_Graphic = UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
				vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
				// 9000 : 90° en centièmes de degré ; après rotation la forme est décalée de sa largeur vers le bas.
				vProps_Graphic.setPropertyValue("RotateAngle", new Integer(9000));
				vGraphic.setPosition(new Point(0, vPageSize.Width));
				// Width and height are swapped for the rotated image, so 11000 x 6000 becomes 6000
				// x 11000.
				setPageSize(vDrawPage, vPageSize.Height, vPageSize.Width);
			}

			// vDocDraw is either the sized master or, after rotation, the new drawing holding the
			// rotated image.
			storeTo(vDocDraw, vRes.getInternalOoUri(vCon), vOutType.getFilterFromOdg());
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation d'une ressource OpenDocument.");
		} finally {
			release(vDocDraw, vCon, vTempFile, vSrc);
		}
	}

	/**
	 * Le maître est un dessin dont la première page porte un objet OLE (dossier "Object 1/").
	 */
	protected static synchronized File getMaster() throws Exception {
		// The master is extracted again if the cached file has been deleted since the last call.
		if (sMasterOd == null || !sMasterOd.isFile()) sMasterOd = extractMaster("SheetInDrawMaster.odg", "masterOds");
		return sMasterOd;
	}

	/**
	 * Main de test : 1er param src, 2ème dst (dimensions).
	 */
	public static void main(String[] pArgs) {
		mainDims(new TransformerOds2Img(), pArgs);
	}
}
