/*
 * Converts a document by loading it in an office process and saving a copy with a chosen export
 * filter. hTransform borrows a connection from OoConnectionPool and loads the source read-only,
 * then stores it to the result URL. It then closes the document, returns the connection and closes
 * the source. The filter, MIME type and extension come from wSetProperty, and when only one of
 * MIME type and extension is set, the other is derived from it on first request.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.oo.HTransformerOo;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;

/**
 * Transforme un fichier odt avec ooo vers n'importe quel autre format.
 *
 */
public class TransformerExport extends HTransformer {

  protected String fFilterName = null;
  protected String fMimeType = null;
  protected String fExtension = null;

  /** Transforme.
   * @see com.velvevo.s.co.transform.HTransformer#hTransform(java.lang.Object, java.lang.Object, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    Object vDocSrc = null;
    OoSrc vSrc = OoSrc.getOoSrc(pSrc);
    OoRes vRes = new OoRes(pRes);
    // The source wrapper and the connection are obtained before the try, and the inner finally
    // returns the connection and closes the source whether the export succeeds or fails.
    OoConnection vCon = OoConnectionPool.get().getConnection();
    try {
      XComponentLoader vCompLoader = vCon.getComponentLoader();
      // fFilterName must be set through wSetProperty("filterName") before transforming, or this
      // line throws. Only a PDF export under OpenOffice version 2.0.2 loads the document visible;
      // every other case loads it hidden (a version null, as LibreOffice's, is not 2.0.2).
      Boolean vHiddenMode = ((fFilterName.equals("writer_pdf_Export")) && ("2.0.2".equals(HTransformerOo.getOoVersion())))? Boolean.FALSE : Boolean.TRUE;
      String vUrl = vSrc.getInternalOoUri(vCon);
      PropertyValue[] vProps;
      vProps = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = vHiddenMode;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "ReadOnly";
      vProps[1].Value = Boolean.TRUE;
      // "_blank" opens the document in a new frame, and ReadOnly keeps the export from writing to
      // the source.
      vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
      XStorable vStorableDoc = UnoRuntime.queryInterface(XStorable.class, vDocSrc);
      vProps = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Overwrite";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "FilterName";
      vProps[1].Value = fFilterName;
      // storeToURL writes a copy to the result URL without rebinding the loaded document to it,
      // and Overwrite replaces any existing result.
      vStorableDoc.storeToURL(vRes.getInternalOoUri(vCon), vProps);
    } catch (Exception e) {
      // Adds a message to the failure and rethrows the object that hAddMessage returns.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d\'une ressource OpenDocument.");
    } finally {
      try {
        if (vDocSrc != null) {
          // Closing through XCloseable with false is tried first, and components without that
          // interface are disposed instead.
          XCloseable vCloseableDoc = UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
          if (vCloseableDoc != null)
            vCloseableDoc.close(false);
          else {
            XComponent vCompDoc = UnoRuntime.queryInterface(XComponent.class, vDocSrc);
            vCompDoc.dispose();
          }
        }
      } finally {
        OoConnectionPool.get().releaseConnection(vCon);
        vSrc.close();
      }
    }
  }
  /** Sources acceptées selon OoSrc.
   * @see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return OoSrc.isSrcAllowed(pClassSrc, pParams);
  }

  /** Résultats acceptés selon OoRes.
   * @see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return OoRes.isResAllowed(pClassRes, pParams);
  }


  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    // The derived value is cached in the field, so the MIME manager is asked only once; with
    // neither field set, the result is null.
    if ((fMimeType == null) && (fExtension != null))
      fMimeType = HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(fExtension);
    return fMimeType;
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    if ((fExtension == null) && (fMimeType != null))
      fExtension = HMimeMgr.hGetMimeMgr(null).hGetExtFromMime(fMimeType);
    return fExtension;
  }

  /**
   * The arguments are source path, result path and filter name. The exit in finally ends the JVM
   * with status 0 even after a printed failure.
   */
  public static void main(String[] pArgs) {
    try {
      TransformerExport vTransf = new TransformerExport();
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      System.exit(0);
    }
  }

  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Keys other than these three are ignored without error.
    if (pKey.equals("filterName"))
      fFilterName = pValue;
    else if (pKey.equals("mimeType"))
      fMimeType = pValue;
    else if (pKey.equals("extension"))
      fExtension = pValue;
  }

}
