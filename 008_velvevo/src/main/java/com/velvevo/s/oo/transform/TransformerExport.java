/*
 * Converts a document file to another format through an office suite reached over UNO. The source
 * is loaded into a new frame, stored to the result file with the configured export filter, and
 * closed in the finally block once it has been loaded. Filter name, MIME type and extension come
 * from wSetProperty. hGetMimeType and hGetFileExtension each derive whichever of the last two is
 * missing from the other through the MIME manager, and cache it.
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

public class TransformerExport extends HTransformer {

  protected String fFilterName = null;
  protected String fMimeType = null;
  protected String fExtension = null;

  /**
   * Unknown keys are ignored. filterName must be set before hTransform, which calls equals on it.
   */
  public void wSetProperty(String pKey, String pValue){
    if(pKey.equals("filterName")){
      fFilterName = pValue;
    }else if(pKey.equals("mimeType")){
      fMimeType = pValue;
    }else if(pKey.equals("extension")){
      fExtension = pValue;
    }
  }

  
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    Object vDocSrc = null;
    try {
      // ouvrir la connection a UNO
      OoBootstrap.checkConnection();
      // recuperer le XComponentLoader
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
      
      // The document is loaded visibly only for the writer_pdf_Export filter when the reported
      // office version is 2.0.2; every other case loads it hidden.
      Boolean vHiddenMode = (fFilterName.equals("writer_pdf_Export") && HTransformerOo.getOoVersion().equals("2.0.2")) ? Boolean.FALSE : Boolean.TRUE;
      
      // construire l'URL
      String vUrl = "file://"+((File)pSrc).toURI().toURL().toExternalForm().substring(5);
      
      // construire le Tableau de PropertyValue
      PropertyValue[] vProps = new PropertyValue[2];
      // Load options: read-only, with the hidden flag chosen above.
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = vHiddenMode;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "ReadOnly";
      vProps[1].Value = Boolean.TRUE;
      // charger le document
      vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
      // cast du document en XStorable
      XStorable vStorableDoc = (XStorable) UnoRuntime.queryInterface(com.sun.star.frame.XStorable.class, vDocSrc);

      // Store options: overwrite an existing result file and export with the configured filter.
      vProps = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Overwrite";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "FilterName";
      vProps[1].Value = fFilterName;

      vStorableDoc.storeToURL("file://"+((File)pRes).toURI().toURL().toExternalForm().substring(5), vProps);

    } catch (Exception e) {
      // Any failure is rethrown with an added message, and the finally block still closes the
      // document if it was loaded.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      if(vDocSrc != null){
        // Documents that offer XCloseable are closed with close(false); any other document is
        // disposed through XComponent.
        XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(com.sun.star.util.XCloseable.class, vDocSrc);
        if(vCloseableDoc != null){
          vCloseableDoc.close(false);
        }else{
          XComponent vCompDoc = (XComponent) UnoRuntime.queryInterface(com.sun.star.lang.XComponent.class, vDocSrc);
          vCompDoc.dispose();
        }
      }
    }
  }
    
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }
  
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    if(fMimeType == null){
      // Looked up once from the extension and stored in the field, so later calls return the
      // stored value.
      if(fExtension != null) fMimeType = HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(fExtension);
    }
    return fMimeType; 
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    if(fExtension == null){
      if(fMimeType != null) fExtension = HMimeMgr.hGetMimeMgr(null).hGetExtFromMime(fMimeType);
    }
    return fExtension;
  }

    /**
     * Arguments are the source path, the result path and the filter name. The process exits with
     * status 0 whether the transform succeeded or failed.
     */
    public static void main(String[] pArgs){
    try{
      TransformerExport vTransf = new TransformerExport();
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x","UTF-8"));
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      System.exit(0);    
    }
  }
}
