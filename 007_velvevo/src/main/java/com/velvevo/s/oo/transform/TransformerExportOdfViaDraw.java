/*
 * Turns an OpenDocument formula package into an exported image-style document through a running
 * OpenOffice instance. hTransform can first wrap MathML content into the default formula package
 * and rewrite the font size in settings.xml; each step replaces pSrc with a new temp package. It
 * then either re-exports that package as ODF, or embeds it into a master drawing, loads the
 * drawing hidden, resizes and places the OLE shape, sizes the page and stores it with fFilterName.
 * Both master templates are copied from classpath resources into static temp files shared by every
 * instance. wSetProperty must set the source and result flags before hTransform runs.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.FillStyle;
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
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerExportOdfViaDraw extends TransformerExportImgBase {

  /**
   * Parameter key read by getFontSize; an empty value is treated as absent.
   */
  public static final String PARAM_FONTSIZE = "fontSize";
  
  /**
   * Référence à une ressource OpenOffice utilisée comme modèle
   */
  protected static File sMasterOdg = null;
  /**
   * Cached copy of DefaultFormula.odf, rebuilt by getMasterOdf when null or when the file no
   * longer exists.
   */
  protected static File sMasterOdf = null;

  /**
   * Attention ressource modele en mml
   */
  protected boolean fFromMml = false;

  /**
   * Set only by wSetProperty("result", "odf"); when true, the OpenOffice drawing step is skipped
   * entirely.
   */
  protected boolean fToOdf = false;

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // Declared outside the try so the finally block can release whatever was created before a
    // failure.
    File vOdgFile = null;
    File vTmpOdf = null;
    File vTmpOdfWithSettings = null;
    Object vDocDraw = null;
    OdFile vOdFile = null;
    try {
      int vMarginTop = this.getMarginTop(pParams);
      int vMarginLeft = this.getMarginLeft(pParams);
      // Summed margins are added to the shape size later to size the page, e.g. left 100 plus
      // right 200 gives vWMargin 300.
      int vWMargin = vMarginLeft + this.getMarginRight(pParams);
      int vHMargin = vMarginTop + this.getMarginBottom(pParams);

      String vFontSize = getFontSize(pParams);
      
      OoBootstrap.checkConnection();
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();

      // MathML input becomes content.xml inside a copy of the default formula package, and pSrc
      // then points at that temp package so later steps always see an ODF file.
      if (fFromMml) {
        vTmpOdf = File.createTempFile("transformOdfViaDraw", ".odf");
        OdFile vOdf = new OdFile();
        vOdf.initFromOdFile(TransformerExportOdfViaDraw.getMasterOdf());
        vOdf.addFile("content.xml", new WSourceElemFs(((File) pSrc).getPath()));
        vOdf.export(new FileOutputStream(vTmpOdf));
        pSrc = vTmpOdf;
      }
      
      // Settings are rewritten with the requested size and exported to a second temp package,
      // which replaces pSrc.
      if (vFontSize != null) {
        OdFile vModifyOdf = new OdFile();
        vModifyOdf.initFromOdFile((File) pSrc);
        IHSourceElem vNewSettings = null;
        try {
          vNewSettings = FormulaSettings.getFilteredContent(vModifyOdf.getSourceEntry("settings.xml"), vFontSize);
          vModifyOdf.addFile("settings.xml", vNewSettings);
          vTmpOdfWithSettings = File.createTempFile("transformOdfViaDraw_settings", ".odf");
          vModifyOdf.export(new WSourceElemFs(vTmpOdfWithSettings.getPath()));
          pSrc = vTmpOdfWithSettings;
        } finally {
          // The filtered settings element is removed whether or not the export succeeded; a
          // failure during removal is ignored.
          if (vNewSettings != null) try {
            vNewSettings.hRemove();
          } catch (Exception e) {
          }
        }
      }
      
      // The ODF output path only repackages the source into pRes, so vDocDraw stays null and no
      // document needs closing.
      if (fToOdf) {
        vOdFile = new OdFile();
        vOdFile.initFromOdFile((File) pSrc);
        vOdFile.export(new WSourceElemFs(((File) pRes).getCanonicalPath()));
      } else {
        // Chargement du modèle ODFile
        vOdFile = new OdFile();
        vOdFile.initFromOdFile(TransformerExportOdfViaDraw.getMaster());

        // Modification du modèle
        vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()), false);

        // Création d'un OdgTemporaire sur disque
        vOdgFile = File.createTempFile("transformOdfViaDraw", ".odg");
        vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));

        // Chargement de l'odgTemporaire dans OpenOffice
        String vUrl = "file://" + vOdgFile.toURI().toURL().toExternalForm().substring(5);
        PropertyValue[] vProps = new PropertyValue[1];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Hidden";
        vProps[0].Value = Boolean.TRUE;
        vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);

        // If the drawing has no page or shape, getByIndex throws and the error is wrapped by the
        // catch below.
        XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
        XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
        XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
        XShape vOleShape = (XShape) UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
        XController vController = ((XModel) UnoRuntime.queryInterface(XModel.class, vDocDraw)).getCurrentController();
        XFrame vFrameDoc = vController.getFrame();

        // On laisse le temps à l'écran de se redessiner avant la sélection
        long vOdFileSize = vOdgFile.length();
        // The pause grows with the temp drawing size at one millisecond per 1000 bytes, so a
        // 250000-byte file waits 250 ms.
        long vTimeMs = vOdFileSize / 1000;
        Thread.sleep(vTimeMs);
        XSelectionSupplier vSelSupplier = (XSelectionSupplier) UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
        // The shape is selected first because the dispatched command acts on the frame's current
        // selection.
        vSelSupplier.select(vOleShape);
        XDispatchHelper vDipatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, OoBootstrap
            .createService("com.sun.star.frame.DispatchHelper"));
        vDipatchHelper.executeDispatch((XDispatchProvider) UnoRuntime.queryInterface(XDispatchProvider.class, vFrameDoc), ".uno:OriginalSize", "",
            0, null);

        // Modifier la taille du shape
        Size vSize = vOleShape.getSize();
        int vW = vSize.Width;
        // applyScale may change vSize in place; the shape is resized only when the width differs
        // from the original size.
        this.applyScale(pParams, vSize, false);
        if (vW != vSize.Width) vOleShape.setSize(vSize);

        // With the shape at the top-left margins and the page enlarged by both margins, the right
        // and bottom margins remain free, e.g. width 5000 with margins 100 and 200 gives a page
        // width of 5300.
        vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

        // Modifier la taille de la DraaPage
        XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
        vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
        vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));

        // A new Background object from the document's factory gets a solid fill in the requested
        // color and is assigned to the page.
        if (this.getBg(pParams) != null) {
          XMultiServiceFactory mxMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
          Object oBg = mxMSF.createInstance("com.sun.star.drawing.Background");
          XPropertySet vProps_BG = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, oBg);
          vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
          vProps_BG.setPropertyValue("FillColor", this.getBg(pParams));
          vProps_DrawPage.setPropertyValue("Background", vProps_BG);
        }

        XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);
        vProps = new PropertyValue[2];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Overwrite";
        vProps[0].Value = Boolean.TRUE;
        vProps[1] = new PropertyValue();
        vProps[1].Name = "FilterName";
        vProps[1].Value = fFilterName;
        // storeToURL writes a copy using the filter from fFilterName and overwrites an existing
        // result file.
        vStorableDocDraw.storeToURL("file://" + ((File) pRes).toURI().toURL().toExternalForm().substring(5), vProps);
      }
    } catch (Exception e) {
      // The original exception is rethrown with an added message, so callers still receive an
      // Exception.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // Cleanup runs in order: close the document, then the package, then delete the temp files;
      // each step catches its own error so a failure in one does not skip the others.
      if (vDocDraw != null) try {
        XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
        vCloseableDoc.close(false);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      if (vOdFile != null) try {
        vOdFile.close();
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      if (vOdgFile != null) try {
        vOdgFile.delete();
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      if (vTmpOdf != null) try {
        vTmpOdf.delete();
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      if (vTmpOdfWithSettings != null) try {
        vTmpOdfWithSettings.delete();
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }

  /**
   * Arguments: source MathML file, result file, filter name, and extra query parameters appended
   * after transform=od2x. The process exits with status 0 even after a failure.
   */
  public static void main(String[] pArgs) {
    try {
      TransformerExportOdfViaDraw vTransf = new TransformerExportOdfViaDraw();
      vTransf.fFromMml = true;
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + pArgs[3],
          "UTF-8"));
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }
  
  /**
   * Returns null for both a missing value and an empty string, so callers test only for null.
   */
  protected String getFontSize(HTransformParams pParams) {
    String pFontSize = pParams.hGetValueParam(PARAM_FONTSIZE);
    if (pFontSize != null && pFontSize.length() > 0) {
      return pFontSize;
    }
    return null;
  }

  /**
   * The master is extracted lazily and extracted again if the temp file disappears; synchronized
   * on the class so concurrent transforms share one copy, removed at JVM exit.
   */
  protected synchronized static File getMaster() throws Exception {
    if (sMasterOdg == null || !sMasterOdg.isFile()) {
      InputStream vInput = TransformerExportOdfViaDraw.class.getResourceAsStream("FormulaInDrawMaster.odg");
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
   * Same lazy extraction as getMaster, for the default formula package used to wrap MathML input.
   */
  protected synchronized static File getMasterOdf() throws Exception {
    if (sMasterOdf == null || !sMasterOdf.isFile()) {
      InputStream vInput = TransformerExportOdfViaDraw.class.getResourceAsStream("DefaultFormula.odf");
      sMasterOdf = File.createTempFile("masterOdf", ".odf");
      sMasterOdf.deleteOnExit();
      OutputStream vOut = new FileOutputStream(sMasterOdf);
      try {
        HStream.hWrite(vInput, vOut);
      } finally {
        vOut.close();
      }
    }
    return sMasterOdf;
  }

  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Only the exact pairs source=mml and result=odf set flags here; any other key or value goes
    // to the superclass. The flags are never reset to false.
    if ((pKey.equals("source")) && (pValue.equals("mml"))) {
      // Entrée MathML
      fFromMml = true;
    } else if ((pKey.equals("result")) && (pValue.equals("odf"))) {
      // Sortie ODF
      fToOdf = true;
    } else
      super.wSetProperty(pKey, pValue);
  }

}
