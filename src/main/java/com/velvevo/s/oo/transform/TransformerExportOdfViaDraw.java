/*
 * Converts a formula document into an ODF file or into another format produced by an office
 * process through a Draw document. Input can first be wrapped from a MathML content.xml into a
 * default formula master, then given a font size in settings.xml. Each stage writes a temporary
 * file and points the source at it. In the Draw branch, the formula is embedded in a master
 * drawing and loaded hidden. The shape is then sized, placed with margins and given a background,
 * and the page is fitted around it before export with the filter name. The master files are
 * extracted once into shared temp files and reused across instances.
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

/**
 * The flags fFromMml and fToOdf are set only through wSetProperty and are never reset, so they
 * choose the input wrapping and output branch for every later call.
 */
public class TransformerExportOdfViaDraw extends TransformerExportImgBase {

  /**
   * An empty value for this parameter is treated as absent by getFontSize.
   */
  public static final String PARAM_FONTSIZE = "fontSize";

  /**
   * Shared by all instances; getMaster recreates the file if the temp file has been deleted.
   */
  protected static File sMasterOdg = null;
  protected static File sMasterOdf = null;
  
  /**
   * When true, pSrc is taken as a bare content.xml and inserted into the default formula master
   * before any other step.
   */
  protected boolean fFromMml = false;
  /**
   * When true, the result is the formula document itself and no Draw document is loaded, though a
   * pooled connection is still borrowed and released.
   */
  protected boolean fToOdf = false;

  /**
   * pSrc and pRes must both be File objects. pSrc is reassigned after each stage so that later
   * stages read the newest temporary file.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    File vOdgFile = null;
    File vTmpOdf = null;
    File vTmpOdfWithSettings = null;
    Object vDocDraw = null;
    OdFile vOdFile = null;
    // Borrowed before the try so the inner finally can always release it, whatever stage fails.
    OoConnection vCon = OoConnectionPool.get().getConnection();
    try {
      int vMarginTop = getMarginTop(pParams);
      int vMarginLeft = getMarginLeft(pParams);
      // Total horizontal margin added to the shape width for the page size; for example, left 500
      // and right 300 give 800, so a shape 4000 wide gets a page 4800 wide.
      int vWMargin = vMarginLeft + getMarginRight(pParams);
      int vHMargin = vMarginTop + getMarginBottom(pParams);
      String vFontSize = getFontSize(pParams);
      XComponentLoader vCompLoader = vCon.getComponentLoader();
      if (fFromMml) {
        vTmpOdf = File.createTempFile("transformOdfViaDraw", ".odf");
        OdFile vOdf = new OdFile();
        try {
          vOdf.initFromOdFile(getMasterOdf());
          vOdf.addFile("content.xml", new WSourceElemFs(((File) pSrc).getPath()));
          vOdf.export(new FileOutputStream(vTmpOdf));
          // From here the wrapped temp file is the source; it is deleted in the finally block.
          pSrc = vTmpOdf;
        } catch (Exception ex) {
          vOdf.close();
          throw ex;
        }
      }
      
      // If fontSize is not null, inject it into settings.xml
      if (vFontSize != null) {
        OdFile vModifyOdf = new OdFile();
        IHSourceElem vNewSettings = null;
        try {
          vModifyOdf.initFromOdFile((File)pSrc);
          vNewSettings = FormulaSettings.getFilteredContent(vModifyOdf.getSourceEntry("settings.xml"), vFontSize);
          // settings.xml is replaced by the filtered copy carrying the font size before the
          // document is exported again.
          vModifyOdf.addFile("settings.xml", vNewSettings);
          vTmpOdfWithSettings = File.createTempFile("transformOdfViaDraw_settings", ".odf");
          vModifyOdf.export(vTmpOdfWithSettings);
          pSrc = vTmpOdfWithSettings;
        } finally {
          // The filtered element is removed once export has written it; failures are swallowed so
          // cleanup cannot hide an earlier exception.
          if(vNewSettings != null) try{vNewSettings.hRemove();}catch(Exception ex){};
          try{vModifyOdf.close();}catch(Exception ex){};
        }
      }
      
      if (fToOdf) {
        vOdFile = new OdFile();
        vOdFile.initFromOdFile((File)pSrc);
        vOdFile.export((File) pRes);
      } else {
        vOdFile = new OdFile();
        vOdFile.initFromOdFile(getMaster());
        // The formula document is embedded under the Object 1/ folder of the Draw master; the
        // shape read below is shape 0 of page 0.
        vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()), false);
        vOdgFile = File.createTempFile("transformOdfViaDraw", ".odg");
        vOdFile.export(vOdgFile);
  
        // The office process takes URLs in internal form, so the file URL is translated first.
        String vUrl = vCon.getExternalUriReferenceTranslator().translateToInternal(vOdgFile.toURL().toExternalForm());
        PropertyValue vProps[] = new PropertyValue[] { new PropertyValue() };
        vProps[0].Name = "Hidden";
        // Hidden loads the drawing without showing a window, and the _blank target opens it in a
        // new frame.
        vProps[0].Value = Boolean.TRUE;
        vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
  
        // On récupère la drawPage contenant l'objet.
        XDrawPagesSupplier vDrawPagesSupplier_DocDraw = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
        XIndexAccess vIndexedDrawPages = UnoRuntime.queryInterface(XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
        XDrawPage vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
        XShape vOleShape = UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
  
        // On récupère le document / controller draw pour le selectionner et lancer des commandes.
        XController vController = UnoRuntime.queryInterface(XModel.class, vDocDraw).getCurrentController();
        XFrame vFrameDoc = vController.getFrame();
        
        // On wait la fin du chargement de l'objet qui est visible à la fin de l'init.
        // TODO plus intelligent que ça !!!!!
        long vOdFileSize = vOdgFile.length();
        // The wait is 1 ms per 1000 bytes of the .odg; a 250000-byte file waits 250 ms, and
        // anything under 1000 bytes waits 0 ms.
        long vTimeMs = vOdFileSize / 1000;
        Thread.sleep(vTimeMs);
  
        // On selectionne l'objet
        XSelectionSupplier vSelSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
        // The OriginalSize dispatch below acts on the selected object, so the shape has to be
        // selected first.
        vSelSupplier.select(vOleShape);
  
        // On applique l'original size
        XDispatchHelper vDipatchHelper = UnoRuntime.queryInterface(XDispatchHelper.class, vCon.createService("com.sun.star.frame.DispatchHelper"));
        vDipatchHelper.executeDispatch(UnoRuntime.queryInterface(XDispatchProvider.class, vFrameDoc), ".uno:OriginalSize", "", 0, null);
  
        // On smart resize si il y a un paramètre de scale.
        // Si la largeur n'a pas changé, on ne touche pas à l'objet.
        Size vSize = vOleShape.getSize();
        int vW = vSize.Width;
        // applyScale changes vSize in place; comparing the width before and after shows whether
        // the shape needs resizing.
        applyScale(pParams, vSize, false);
        if (vW != vSize.Width) {
          vOleShape.setSize(vSize);
        }
  
        // On place l'objet.
        vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));
  
        // On resize la page à la taille de l'objet plus les marges.
        XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
        // The page is sized from vSize, which still holds the original size when no scaling
        // applied.
        vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
        vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));
        
        // On applique le background.
        if (getBg(pParams) != null) {
          XMultiServiceFactory mxMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
          Object oBg = mxMSF.createInstance("com.sun.star.drawing.Background");
          XPropertySet vProps_BG = UnoRuntime.queryInterface(XPropertySet.class, oBg);
          vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
          vProps_BG.setPropertyValue("FillColor", getBg(pParams));
          // The color from getBg is set as a solid fill on a new Background object, which is then
          // assigned to the page.
          vProps_DrawPage.setPropertyValue("Background", vProps_BG);
        }
  
        // On écrit le document draw dans le fichier résultat.
        XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
        vProps = new PropertyValue[2];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Overwrite";
        vProps[0].Value = Boolean.TRUE;
        vProps[1] = new PropertyValue();
        vProps[1].Name = "FilterName";
        vProps[1].Value = fFilterName;
        // Overwrite replaces an existing result file; the result URL is translated like the input
        // one, and the filter name comes from the inherited fFilterName.
        vStorableDocDraw.storeToURL(vCon.getExternalUriReferenceTranslator().translateToInternal(((File) pRes).toURI().toURL().toExternalForm()), vProps);
      }
    } catch (Exception ex) {    
      // Adds a message to the exception and rethrows it, so callers keep the original cause.
      throw (Exception)HLogMgr.hAddMessage(ex, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      try {
      // On ferme si sainement il y a quelque chose d'ouvert.
      if (vDocDraw != null) {
          XCloseable vCloseableDoc = UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
          // False here means ownership of the document is not handed over during the close.
          vCloseableDoc.close(false);
      }
      } catch(Exception ex2) {
        HLogMgr.hPublishException(ex2);
      } finally {
        // On relache la connexion ooffice
        OoConnectionPool.get().releaseConnection(vCon);
        if (vOdFile != null) try {vOdFile.close();} catch (Exception ex3) { HLogMgr.hPublishException(ex3); }
        // On supprime les fichiers temporaires.
        if (vOdgFile != null) try {vOdgFile.delete();} catch (Exception ex3) { HLogMgr.hPublishException(ex3); }
        if (vTmpOdf != null) try {vTmpOdf.delete();} catch (Exception ex3) { HLogMgr.hPublishException(ex3); }
        if (vTmpOdfWithSettings != null) try {vTmpOdfWithSettings.delete();} catch (Exception ex3) { HLogMgr.hPublishException(ex3); }
      }
    }
  }

  /**
   * The arguments are the MathML source, the result file, the filter name and a query string that
   * is appended after transform=od2x. The process exits with status 0 whether or not the transform
   * succeeds.
   */
  public static void main(String[] pArgs) {
    try {
      TransformerExportOdfViaDraw vTransf = new TransformerExportOdfViaDraw();
      vTransf.fFromMml=true;
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + pArgs[3], "UTF-8"));
      System.exit(0);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Returning null for a missing or empty value makes hTransform skip the settings step.
   */
  protected String getFontSize(HTransformParams pParams) {
    String pFontSize = pParams.hGetValueParam(PARAM_FONTSIZE);
    if(pFontSize != null && pFontSize.length() > 0){
      return pFontSize;
    }
    return null;
  }

  /**
   * Synchronized so concurrent transforms cannot both extract the master. The resource is looked
   * up relative to this class's package, and the file is deleted when the JVM exits.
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
  
  protected synchronized static File getMasterOdf() throws Exception {
    if (sMasterOdf == null || !sMasterOdf.isFile()) {
      // Same lazy extraction as getMaster, for the formula master used on the MathML path.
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
    // Only source=mml and result=odf are handled here; any other pair, such as filterName from
    // main, goes to the superclass.
    if (pKey.equals("source") && pValue.equals("mml")) {
      fFromMml = true;
    } else if (pKey.equals("result") && pValue.equals("odf")) {
      fToOdf = true;
    } else {
      super.wSetProperty(pKey, pValue);
    }
  }
}
