/*
 * Turns an OpenDocument file into an export of the configured filter by way of a hidden Draw
 * document. A master Draw file is copied, the source is placed into it as an embedded object, and
 * the result is written to a temporary .odg and loaded by the office process. The object is reset
 * to its original size and then to the scale and min/max limits of the base class, and the page is
 * fitted around it with margins before storing. The loaded document, the OdFile and the temporary
 * file are released in the finally block.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TransformerExportOdfViaDraw extends TransformerExportImgBase {

	/**
	 * Master template shared by all instances; it is extracted once and is read only through the
	 * synchronized getMaster.
	 */
	protected static File	sMasterOd	= null;

	@Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		File vOdgFile = null;
		XComponent vDocDraw = null;
		OdFile vOdFile = null;
		try {
			// les marges
			int vMarginTop = getMarginTop( pParams);
			int vMarginLeft = getMarginLeft( pParams);
			// Horizontal and vertical margin totals, added to the object size when the page is
			// resized below.
			int vWMargin = vMarginLeft + getMarginRight( pParams);
			int vHMargin = vMarginTop + getMarginBottom( pParams);
			XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
			// Préparer le odg à partir d'un fichier odg modèle
			vOdFile = new OdFile();
			// Starts from the master and stores the source document under the "Object 1/" entry.
			vOdFile.initFromOdFile(getMaster());
			// inserer le odf à calculer dans le odg
			vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()));
			// exporter en temporaire
			vOdgFile = File.createTempFile("transformOdfViaDraw", ".odg");
			vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));
			String vUrl = "file://" + vOdgFile.toURI().toURL().toExternalForm().substring(5);
			PropertyValue[] vProps = new PropertyValue[1];
			vProps[0] = new PropertyValue();
			vProps[0].Name = "Hidden";
			vProps[0].Value = Boolean.TRUE;
			// Loaded hidden so no window is shown by the office process.
			vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
			// récupérer un contrôleur d'objet ole
			XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
			XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
			XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
			XShape vOleShape = (XShape) UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
			XController vController = ((XModel) UnoRuntime.queryInterface(XModel.class, vDocDraw)).getCurrentController();
			XFrame vFrameDoc = vController.getFrame();
			// attente proportionnelle à la taille du fichier
			long vOdFileSize = vOdgFile.length();
			// Waits one millisecond per 1000 bytes of the .odg, e.g. 250000 bytes wait 250 ms,
			// before the object is selected.
			long vTimeMs = vOdFileSize / 1000L;
			Thread.sleep(vTimeMs);
			XSelectionSupplier vSelSupplier = (XSelectionSupplier) UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
			// The ".uno:OriginalSize" dispatch acts on the current selection, so the shape has to
			// be selected first.
			vSelSupplier.select(vOleShape);
			XDispatchHelper vDipatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, OoBootstrap.createService("com.sun.star.frame.DispatchHelper"));
			vDipatchHelper.executeDispatch((XDispatchProvider) UnoRuntime.queryInterface(XDispatchProvider.class, vFrameDoc), ".uno:OriginalSize", "", 0, null);
			Size vSize = vOleShape.getSize();
			// The shape is resized only when the limits changed the size, but the page is sized
			// from vSize in both cases.
			if (applyTransform(pParams, vSize)) {
				vOleShape.setSize(vSize);
			}
			vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));
			XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
			// With margins of 15 on each side, an object 1000 wide gives a page 1030 wide.
			vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
			vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));
			// conversion en image
			XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);
			vProps = new PropertyValue[2];
			vProps[0] = new PropertyValue();
			vProps[0].Name = "Overwrite";
			vProps[0].Value = Boolean.TRUE;
			vProps[1] = new PropertyValue();
			vProps[1].Name = "FilterName";
			vProps[1].Value = fFilterName;
			// Stores with the filter from fFilterName to the result file, using the same URL
			// building as for the temporary file.
			vStorableDocDraw.storeToURL("file://" + ((File) pRes).toURI().toURL().toExternalForm().substring(5), vProps);
		} catch (Exception e) {
			// The cause is kept and a message is added before it is thrown again.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
		} finally {
			// Each cleanup step has its own try so that a failure in one still lets the others
			// run.
			try {
				XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
				vCloseableDoc.close(false);
			} catch (Exception e) {
        HLogMgr.hPublishException(e);
			}
			if (vOdFile != null) {
				try {
					vOdFile.close();
				} catch (Exception e) {
        	HLogMgr.hPublishException(e);
				}
			}
			if (vOdgFile != null) {
				try {
					vOdgFile.delete();
				} catch (Exception e) {
					HLogMgr.hPublishException(e);
				}
			}
		}
	}

	/**
	 * Arguments are source path, result path, filter name and a query string appended after
	 * "transform=od2x&"; the exit code is 0 even on failure.
	 */
	public static void main(String[] pArgs) {
		try {
			TransformerExportOdfViaDraw vTransf = new TransformerExportOdfViaDraw();
			vTransf.wSetProperty("filterName", pArgs[2]);
			vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + pArgs[3], "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Extracts the template again whenever the cached temporary file is gone, and marks it for
	 * deletion when the JVM exits.
	 */
	protected static synchronized File getMaster() throws Exception {
		if (sMasterOd == null || !sMasterOd.isFile()) {
			InputStream vInput = TransformerExportOdfViaDraw.class.getResourceAsStream("FormulaInDrawMaster.odg");
			sMasterOd = File.createTempFile("masterOdf", ".odg");
			sMasterOd.deleteOnExit();
			HStream.hWrite(vInput, new FileOutputStream(sMasterOd));
		}
		return sMasterOd;
	}

}
