package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XSelectionSupplier;

import java.io.File;

/**
 * Transformer d'OpenDocument Formula vers un format d'image.
 * <p>
 * La formule est insérée comme objet OLE ("Object 1/") dans un dessin maître
 * (FormulaInDrawMaster.odg) ; l'objet prend sa taille d'origine (.uno:OriginalSize), puis le dessin
 * est exporté. Une formule n'est jamais pivotée.
 * </p>
 */
public class TransformerOdf2Img extends TransformerOdInDraw2ImgBase {

	protected static File sMasterOdg = null;

	@Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		Object vDocDraw = null;
		OutputType vOutType = getOutputType(pParams);
		OoSrc vSrc = OoSrc.getOoSrc(pSrc);
		OoRes vRes = new OoRes(pRes);
		OoConnection vCon = OoConnectionPool.get().getConnection();
		try {
			int vMarginTop = getMarginTop(pParams);
			int vMarginLeft = getMarginLeft(pParams);
			// Horizontal and vertical margin totals, added to the content size when the page is
			// sized.
			int vWMargin = vMarginLeft + getMarginRight(pParams);
			int vHMargin = vMarginTop + getMarginBottom(pParams);
			XComponentLoader vCompLoader = vCon.getComponentLoader();

			// Construction de l'odg par injection de la formule comme "Object 1" du dessin maître.
			includeInMaster(vSrc, getMaster(), "transformOdf", false);

			// Loaded only after includeInMaster, because the source URI now points to the built
			// drawing rather than to the formula.
			vDocDraw = loadHidden(vCompLoader, vSrc.getInternalOoUri(vCon));
			XDrawPage vDrawPage = getFirstPage(vDocDraw);
			// L'objet OLE est la première forme de la première page du maître.
			XShape vOleShape = UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));

			// On sélectionne l'objet et on lui applique sa taille d'origine.
			XController vController = UnoRuntime.queryInterface(XModel.class, vDocDraw).getCurrentController();
			XSelectionSupplier vSelSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
			vSelSupplier.select(vOleShape);
			XDispatchHelper vDispatchHelper = UnoRuntime.queryInterface(XDispatchHelper.class, vCon.createService("com.sun.star.frame.DispatchHelper"));
			// The dispatch acts on the current selection, so the shape must be selected first, and
			// its size is read only afterwards.
			vDispatchHelper.executeDispatch(UnoRuntime.queryInterface(XDispatchProvider.class, vController.getFrame()), ".uno:OriginalSize", "", 0, null);
			Size vSize = vOleShape.getSize();

			if (vOutType == OutputType.DIMS) {
				exportDims(vSrc, pParams, vSize, false, pRes);
				return;
			}
			int vOriginalW = vSize.Width;
			int vOriginalH = vSize.Height;
			// The rotation result is ignored, and false keeps the formula unrotated.
			applyScale(vSrc, pParams, vSize, false);
			// L'objet n'est redimensionné que si sa largeur ou sa hauteur a changé.
			if (vOriginalW != vSize.Width || vOriginalH != vSize.Height) vOleShape.setSize(vSize);
			// The shape sits at the top and left margins and the page adds both margins. A
			// 2000x1000 shape with margins of 100 gives a 2200x1200 page.
			vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

			XPropertySet vProps_DrawPage = setPageSize(vDrawPage, vSize.Width + vWMargin, vSize.Height + vHMargin);
			setPageBg(vDocDraw, vProps_DrawPage, pParams);

			storeTo(vDocDraw, vRes.getInternalOoUri(vCon), vOutType.getFilterFromOdg());
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation d'une ressource OpenDocument.");
		} finally {
			// There is no temp file here because the built drawing now belongs to the source.
			release(vDocDraw, vCon, null, vSrc);
		}
	}

	/**
	 * Le maître est un dessin dont la première page porte un objet OLE (dossier "Object 1/").
	 */
	protected static synchronized File getMaster() throws Exception {
		// Extracted again when the cached file no longer exists on disk. Synchronized so only one
		// thread extracts it at a time.
		if (sMasterOdg == null || !sMasterOdg.isFile()) sMasterOdg = extractMaster("FormulaInDrawMaster.odg", "masterOdf");
		return sMasterOdg;
	}

	/**
	 * Main de test : 1er param src, 2ème dst (dimensions).
	 */
	public static void main(String[] pArgs) {
		mainDims(new TransformerOdf2Img(), pArgs);
	}
}
