package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcContent;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base des transformers qui insèrent le document source comme objet OLE ("Object 1/") dans un dessin
 * maître, puis exportent ce dessin en image (TransformerOdf2Img, TransformerOds2Img).
 */
public abstract class TransformerOdInDraw2ImgBase extends TransformerOd2ImgBase {

	/**
	 * Boxed once and passed as the value of every border property.
	 */
	protected static final Integer ZERO = 0;

	/**
	 * Copie le dessin maître pResource (ressource de ce paquetage) dans un fichier temporaire.
	 */
	protected static File extractMaster(String pResource, String pPrefix) throws Exception {
		InputStream vInput = TransformerOdInDraw2ImgBase.class.getResourceAsStream(pResource);
		// A null stream means the resource is not found relative to this class's package.
		if (vInput == null) throw HLogMgr.hNewException("Ressource " + pResource + " introuvable.");
		File vMaster = File.createTempFile(pPrefix, ".odg");
		// Removed only when the JVM exits, so callers may keep this file for the life of the
		// process.
		vMaster.deleteOnExit();
		OutputStream vOut = new FileOutputStream(vMaster);
		try {
			HStream.hWrite(vInput, vOut);
		} finally {
			vOut.close();
		}
		return vMaster;
	}

	/**
	 * Construit le dessin : le document source devient l'objet "Object 1" du maître pMaster ; avec
	 * pFilterBugs, son content.xml passe d'abord par BugsOoFilter (paragraphes vides). La source est
	 * ensuite le dessin construit (supprimé à la fermeture de la source).
	 */
	protected void includeInMaster(OoSrc pSrc, File pMaster, String pTempPrefix, boolean pFilterBugs) throws Exception {
		ISrcContent vOd = pSrc.getAsSourceFs();
		File vOdgFile = OoSrc.createTempFile(pTempPrefix, ".odg");
		OdFile vOdFile = new OdFile();
		OdFile vFilteredOd = null;
		ISrcContent vNewContent = null;
		try {
			vOdFile.initFromOdFile(pMaster);
			if (!pFilterBugs) {
				vOdFile.includeOd("Object 1/", vOd, false);
			} else {
				vFilteredOd = new OdFile();
				vFilteredOd.initFromOdFile(vOd);
				// Only content.xml is replaced, and the filtered copy rather than the original
				// source becomes the embedded object.
				vNewContent = BugsOoFilter.getFilteredContent(vFilteredOd.getSourceEntry("content.xml"));
				vFilteredOd.addFile("content.xml", vNewContent);
				vOdFile.includeOd("Object 1/", vFilteredOd, false);
			}
			vOdFile.export(vOdgFile);
		} finally {
			// Each cleanup step swallows its own failure, so a failing close never skips the later
			// steps or the source switch.
			if (vNewContent != null) try {vNewContent.removeSrc();} catch (Exception e) {}
			if (vFilteredOd != null) try {vFilteredOd.close();} catch (Exception e) {}
			try {vOdFile.close();} catch (Exception e) {}
			// Runs even when building the drawing throws, so the source is switched to vOdgFile in
			// every case and that file goes away when the source is closed.
			pSrc.setNewTempFile(vOdgFile);
		}
	}

	/**
	 * Ouvre pUrl en document caché.
	 */
	protected Object loadHidden(XComponentLoader pCompLoader, String pUrl) throws Exception {
		PropertyValue[] vPropsLoader = new PropertyValue[1];
		vPropsLoader[0] = new PropertyValue();
		vPropsLoader[0].Name = "Hidden";
		vPropsLoader[0].Value = Boolean.TRUE;
		return pCompLoader.loadComponentFromURL(pUrl, "_blank", 0, vPropsLoader);
	}

	protected XDrawPage getFirstPage(Object pDocDraw) throws Exception {
		XDrawPagesSupplier vDrawPagesSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, pDocDraw);
		XDrawPages vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
		// Only page 0 is read, and getByIndex throws when the drawing has no page.
		return UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
	}

	/**
	 * La page prend la taille pWidth x pHeight, sans bordure.
	 * @return les propriétés de la page
	 */
	protected XPropertySet setPageSize(XDrawPage pDrawPage, int pWidth, int pHeight) throws Exception {
		XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, pDrawPage);
		// Borders are cleared before sizing, so the exported page is exactly pWidth x pHeight with
		// no inner border.
		vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
		vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
		vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
		vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
		// Page sizes are in hundredths of a millimetre.
		vProps_DrawPage.setPropertyValue("Width", new Integer(pWidth));
		vProps_DrawPage.setPropertyValue("Height", new Integer(pHeight));
		return vProps_DrawPage;
	}

	/**
	 * Applique à la page la couleur de fond des paramètres, s'il y en a une.
	 */
	protected void setPageBg(Object pDocDraw, XPropertySet pProps_DrawPage, HTransformParams pParams) throws Exception {
		Integer vBg = getBg(pParams);
		if (vBg != null) {
			XMultiServiceFactory vMxMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, pDocDraw);
			XPropertySet vProps_BG = UnoRuntime.queryInterface(XPropertySet.class, vMxMSF.createInstance("com.sun.star.drawing.Background"));
			vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
			vProps_BG.setPropertyValue("FillColor", vBg);
			pProps_DrawPage.setPropertyValue("Background", vProps_BG);
		}
	}

	/**
	 * Enregistre le dessin vers pUrl (écrasé) avec le filtre pFilter.
	 */
	protected void storeTo(Object pDocDraw, String pUrl, String pFilter) throws Exception {
		XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, pDocDraw);
		PropertyValue[] vPropsSaver = new PropertyValue[2];
		vPropsSaver[0] = new PropertyValue();
		vPropsSaver[0].Name = "Overwrite";
		vPropsSaver[0].Value = Boolean.TRUE;
		vPropsSaver[1] = new PropertyValue();
		vPropsSaver[1].Name = "FilterName";
		vPropsSaver[1].Value = pFilter;
		// storeToURL writes a copy through the filter while the loaded document keeps its own
		// location. Overwrite replaces any existing file at pUrl.
		vStorableDocDraw.storeToURL(pUrl, vPropsSaver);
	}

	/**
	 * Fin de transformation : ferme le dessin (pDocDraw, peut être null), rend la connexion, supprime
	 * pTempFile (peut être null) et ferme la source.
	 */
	protected void release(Object pDocDraw, OoConnection pCon, File pTempFile, OoSrc pSrc) {
		try {
			// Close failures are only logged, so this method never throws from here.
			if (pDocDraw != null) UnoRuntime.queryInterface(XCloseable.class, pDocDraw).close(false);
		} catch (Exception e1) {
			HLogMgr.hPublishException(e1);
		} finally {
			// Nested in a finally, so the connection returns to the pool even when closing the
			// drawing throws.
			OoConnectionPool.get().releaseConnection(pCon);
			if (pTempFile != null) try {pTempFile.delete();} catch (Exception e) {HLogMgr.hPublishException(e);}
			// pSrc is not null-checked and must not be null.
			pSrc.close();
		}
	}

	/**
	 * Main de test : pTransf de pArgs[0] (src) vers pArgs[1] (dst), en dimensions.
	 */
	protected static void mainDims(TransformerOd2ImgBase pTransf, String[] pArgs) {
		try {
			// Fixed parameters: 96 dpi and ratio 1, and only the dimensions are written, formatted
			// by the Str pattern.
			String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
			pTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + vArgs, "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
}
