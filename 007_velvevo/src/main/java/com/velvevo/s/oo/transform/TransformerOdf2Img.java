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
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transformer d'OpenDocument Formula vers un format d'image.
 * <p>
 * La formule est insérée comme objet OLE ("Object 1/") dans un dessin maître
 * (FormulaInDrawMaster.odg) ; l'objet prend sa taille d'origine (.uno:OriginalSize), puis le dessin
 * est exporté. Une formule n'est jamais pivotée.
 * </p>
 */
public class TransformerOdf2Img extends TransformerOd2ImgBase {

	private static final Integer ZERO = 0;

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
			int vWMargin = vMarginLeft + getMarginRight(pParams);
			int vHMargin = vMarginTop + getMarginBottom(pParams);
			XComponentLoader vCompLoader = vCon.getComponentLoader();

			// Construction de l'odg par injection de la formule comme "Object 1" du dessin maître.
			ISrcContent vOdf = vSrc.getAsSourceFs();
			File vOdgFile = OoSrc.createTempFile("transformOdf", ".odg");
			OdFile vOdFile = new OdFile();
			try {
				vOdFile.initFromOdFile(getMaster());
				vOdFile.includeOd("Object 1/", vOdf, false);
				vOdFile.export(vOdgFile);
			} finally {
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

			// On sélectionne l'objet et on lui applique sa taille d'origine.
			XController vController = ((XModel) UnoRuntime.queryInterface(XModel.class, vDocDraw)).getCurrentController();
			XSelectionSupplier vSelSupplier = (XSelectionSupplier) UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
			vSelSupplier.select(vOleShape);
			XDispatchHelper vDispatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, vCon.createService("com.sun.star.frame.DispatchHelper"));
			vDispatchHelper.executeDispatch((XDispatchProvider) UnoRuntime.queryInterface(XDispatchProvider.class, vController.getFrame()), ".uno:OriginalSize", "", 0, null);
			Size vSize = vOleShape.getSize();

			if (vOutType == OutputType.DIMS) {
				exportDims(vSrc, pParams, vSize, false, pRes);
				return;
			}
			int vOriginalW = vSize.Width;
			applyScale(vSrc, pParams, vSize, false);
			// L'objet n'est redimensionné que si sa largeur a changé.
			if (vOriginalW != vSize.Width) vOleShape.setSize(vSize);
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
				vSrc.close();
			}
		}
	}

	/**
	 * Le maître est un dessin dont la première page porte un objet OLE (dossier "Object 1/").
	 */
	protected static synchronized File getMaster() throws Exception {
		if (sMasterOdg == null || !sMasterOdg.isFile()) {
			InputStream vInput = TransformerOdf2Img.class.getResourceAsStream("FormulaInDrawMaster.odg");
			if (vInput == null) throw HLogMgr.hNewException("Ressource FormulaInDrawMaster.odg introuvable.");
			sMasterOdg = File.createTempFile("masterOdf", ".odg");
			sMasterOdg.deleteOnExit();
			OutputStream vOut = new FileOutputStream(sMasterOdg);
			try {
				HStream.hWrite(vInput, vOut);
			} finally {
				vOut.close();
			}
		}
		return sMasterOdg;
	}

	/**
	 * Main de test : 1er param src, 2ème dst (dimensions).
	 */
	public static void main(String[] pArgs) {
		try {
			TransformerOdf2Img vTransf = new TransformerOdf2Img();
			String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
			vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + vArgs, "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
}
