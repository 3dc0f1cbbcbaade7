package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcContent;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transformer d'OpenDocument Spreadsheet (première feuille, zone remplie) vers un format d'image.
 * <p>
 * La feuille est insérée comme objet OLE ("Object 1/") dans un dessin maître (SheetInDrawMaster.odg),
 * l'objet est dimensionné sur la zone des cellules remplies, puis le dessin est exporté.
 * </p>
 */
public class TransformerOds2Img extends TransformerOd2ImgBase {

	/** Cellules prises en compte pour la zone remplie (valeurs, dates, textes, formules, attributs, objets, formats). */
	protected static final short FILTER_CELL = 695;
	private static final Integer ZERO = 0;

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
			boolean vIsWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
			int vMarginTop = getMarginTop(pParams);
			int vMarginLeft = getMarginLeft(pParams);
			int vWMargin = vMarginLeft + getMarginRight(pParams);
			int vHMargin = vMarginTop + getMarginBottom(pParams);
			XComponentLoader vCompLoader = vCon.getComponentLoader();

			// Construction de l'odg par injection de la feuille comme "Object 1" du dessin maître.
			ISrcContent vOds = vSrc.getAsSourceFs();
			File vOdgFile = OoSrc.createTempFile("transformOds", ".odg");
			OdFile vOdFile = new OdFile();
			OdFile vFilteredOds = null;
			ISrcContent vNewContent = null;
			try {
				vOdFile.initFromOdFile(getMaster());
				if (vIsWindows) {
					vOdFile.includeOd("Object 1/", vOds, false);
				} else {
					// Filtre les bugs spécifiques à OpenOffice (paragraphes vides).
					vFilteredOds = new OdFile();
					vFilteredOds.initFromOdFile(vOds);
					vNewContent = BugsOoFilter.getFilteredContent(vFilteredOds.getSourceEntry("content.xml"));
					vFilteredOds.addFile("content.xml", vNewContent);
					vOdFile.includeOd("Object 1/", vFilteredOds, false);
				}
				vOdFile.export(vOdgFile);
			} finally {
				if (vNewContent != null) try {vNewContent.removeSrc();} catch (Exception e) {}
				if (vFilteredOds != null) try {vFilteredOds.close();} catch (Exception e) {}
				try {vOdFile.close();} catch (Exception e) {}
				// La source est désormais le dessin construit (supprimé à la fermeture de la source).
				vSrc.setNewTempFile(vOdgFile);
			}

			PropertyValue[] vPropsLoader = new PropertyValue[1];
			vPropsLoader[0] = new PropertyValue();
			vPropsLoader[0].Name = "Hidden";
			vPropsLoader[0].Value = Boolean.TRUE;
			vDocDraw = vCompLoader.loadComponentFromURL(vSrc.getInternalOoUri(vCon), "_blank", 0, vPropsLoader);
			XDrawPagesSupplier vDrawPagesSupplier = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
			XDrawPages vIndexedDrawPages = (XDrawPages) UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
			XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
			// L'objet OLE est la première forme de la première page du maître.
			XShape vOleShape = (XShape) UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
			XPropertySet vProps_OleShape = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vOleShape);
			XSpreadsheetDocument vSheetDoc = (XSpreadsheetDocument) UnoRuntime.queryInterface(XSpreadsheetDocument.class, vProps_OleShape.getPropertyValue("Model"));
			XSpreadsheet vSheet = (XSpreadsheet) UnoRuntime.queryInterface(XSpreadsheet.class,
					((XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vSheetDoc.getSheets())).getByIndex(0));

			// Zone remplie : de la première cellule à la dernière colonne et la dernière ligne remplies.
			XCellRangesQuery vCellRangesQuery = (XCellRangesQuery) UnoRuntime.queryInterface(XCellRangesQuery.class, vSheet);
			XSheetCellRanges vFilledCells = vCellRangesQuery.queryContentCells(FILTER_CELL);
			CellRangeAddress[] vCellRanges = vFilledCells.getRangeAddresses();
			int vMaxRow = 0, vMaxColumn = 0;
			for (int i = 0; i < vCellRanges.length; i++) {
				if (vCellRanges[i].EndColumn > vMaxColumn) vMaxColumn = vCellRanges[i].EndColumn;
				if (vCellRanges[i].EndRow > vMaxRow) vMaxRow = vCellRanges[i].EndRow;
			}
			XSheetCellRange vRange = (XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class, vSheet);
			XPropertySet vPropSheetRange = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vRange.getCellRangeByPosition(0, 0, vMaxColumn, vMaxRow));
			Size vSize = (Size) vPropSheetRange.getPropertyValue("Size");

			if (vOutType == OutputType.DIMS) {
				exportDims(vSrc, pParams, vSize, true, pRes);
				return;
			}
			boolean vWithRotation = applyScale(vSrc, pParams, vSize, true);
			vOleShape.setSize(vSize);
			vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

			XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
			vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
			vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
			vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
			vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
			vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
			vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));
			Integer vBg = getBg(pParams);
			if (vBg != null) {
				XMultiServiceFactory vMxMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
				XPropertySet vProps_BG = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vMxMSF.createInstance("com.sun.star.drawing.Background"));
				vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
				vProps_BG.setPropertyValue("FillColor", vBg);
				vProps_DrawPage.setPropertyValue("Background", vProps_BG);
			}
			XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);

			if (vWithRotation) {
				// Rotation : le dessin est exporté en image vectorielle puis réimporté pivoté de 90°.
				vTempFile = OoSrc.createTempFile("transformOds", vIsWindows ? ".emf" : ".svm");
				String vTempURL = new OoRes(vTempFile).getInternalOoUri(vCon);
				PropertyValue[] vProps = new PropertyValue[2];
				vProps[0] = new PropertyValue();
				vProps[0].Name = "Overwrite";
				vProps[0].Value = Boolean.TRUE;
				vProps[1] = new PropertyValue();
				vProps[1].Name = "FilterName";
				vProps[1].Value = vIsWindows ? "draw_emf_Export" : "draw_svm_Export";
				vStorableDocDraw.storeToURL(vTempURL, vProps);
				((XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw)).close(false);
				vDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, vPropsLoader);
				vDrawPagesSupplier = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
				vIndexedDrawPages = (XDrawPages) UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
				vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
				XMultiServiceFactory vDocMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
				XShape vGraphic = (XShape) UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
				// Le graphique exporté contient déjà les marges.
				Size vPageSize = new Size(vSize.Width + vWMargin, vSize.Height + vHMargin);
				vGraphic.setPosition(new Point(0, 0));
				vGraphic.setSize(vPageSize);
				vDrawPage.add(vGraphic);
				XPropertySet vProps_Graphic = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
				vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
				// 9000 : 90° en centièmes de degré ; après rotation la forme est décalée de sa largeur vers le bas.
				vProps_Graphic.setPropertyValue("RotateAngle", new Integer(9000));
				vGraphic.setPosition(new Point(0, vPageSize.Width));
				vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
				vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
				vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
				vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
				vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
				vProps_DrawPage.setPropertyValue("Width", new Integer(vPageSize.Height));
				vProps_DrawPage.setPropertyValue("Height", new Integer(vPageSize.Width));
				vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);
			}

			PropertyValue[] vPropsSaver = new PropertyValue[2];
			vPropsSaver[0] = new PropertyValue();
			vPropsSaver[0].Name = "Overwrite";
			vPropsSaver[0].Value = Boolean.TRUE;
			vPropsSaver[1] = new PropertyValue();
			vPropsSaver[1].Name = "FilterName";
			vPropsSaver[1].Value = vOutType.getFilterFromOdg();
			vStorableDocDraw.storeToURL(vRes.getInternalOoUri(vCon), vPropsSaver);
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation d'une ressource OpenDocument.");
		} finally {
			try {
				if (vDocDraw != null) ((XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw)).close(false);
			} catch (Exception e1) {
				HLogMgr.hPublishException(e1);
			} finally {
				OoConnectionPool.get().releaseConnection(vCon);
				if (vTempFile != null) try {vTempFile.delete();} catch (Exception e) {HLogMgr.hPublishException(e);}
				vSrc.close();
			}
		}
	}

	/**
	 * Le maître est un dessin dont la première page porte un objet OLE (dossier "Object 1/").
	 */
	protected static synchronized File getMaster() throws Exception {
		if (sMasterOd == null || !sMasterOd.isFile()) {
			InputStream vInput = TransformerOds2Img.class.getResourceAsStream("SheetInDrawMaster.odg");
			if (vInput == null) throw HLogMgr.hNewException("Ressource SheetInDrawMaster.odg introuvable.");
			sMasterOd = File.createTempFile("masterOds", ".odg");
			sMasterOd.deleteOnExit();
			OutputStream vOut = new FileOutputStream(sMasterOd);
			try {
				HStream.hWrite(vInput, vOut);
			} finally {
				vOut.close();
			}
		}
		return sMasterOd;
	}

	/**
	 * Main de test : 1er param src, 2ème dst (dimensions).
	 */
	public static void main(String[] pArgs) {
		try {
			TransformerOds2Img vTransf = new TransformerOds2Img();
			String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
			vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + vArgs, "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
}
