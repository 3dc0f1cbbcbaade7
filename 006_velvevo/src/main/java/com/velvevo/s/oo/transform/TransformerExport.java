/*
 * Converts a document file to another format by having the office process open it and store a copy
 * through a named export filter. hTransform loads the source read-only through the shared desktop
 * from OoBootstrap, stores it to the result file with fFilterName, and then always closes the
 * loaded document. The filter name, MIME type and extension are set beforehand through
 * wSetProperty, and each of the last two can be derived from the other when missing.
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
  
  /**
   * Export filter passed to storeToURL; it must be set before hTransform, which dereferences it.
   */
  protected String fFilterName = null;
  
  protected String fMimeType = null;
  
  protected String fExtension = null;
  
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    XCloseable vCloseableDoc = null;
    XComponent vCompDoc = null;
    Object vDocSrc = null;
    try{
      try{
        XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
        // Documents are loaded hidden, except with the writer_pdf_Export filter on office version
        // 2.0.2, where they are loaded visible.
        Boolean vHiddenMode = (fFilterName.equals("writer_pdf_Export") && HTransformerOo.getOoVersion().equals("2.0.2")) ? Boolean.FALSE : Boolean.TRUE;

        String vUrl = "file://".concat(((File)pSrc).toURI().toURL().toExternalForm().substring(5));
        PropertyValue[] vProps = new PropertyValue[2];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Hidden";
        vProps[0].Value = vHiddenMode;
        vProps[1] = new PropertyValue();
        vProps[1].Name = "ReadOnly";
        vProps[1].Value = Boolean.TRUE;
        
        // "_blank" opens the document in a new frame. The loaded object is kept in vDocSrc so the
        // finally block can close it even when storing fails.
        vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps); 
        
        XStorable vStorableDoc = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocSrc);
        
        vProps = new PropertyValue[2];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Overwrite";
        vProps[0].Value = Boolean.TRUE;
        vProps[1] = new PropertyValue();
        vProps[1].Name = "FilterName";
        vProps[1].Value = fFilterName;
        // Overwrite replaces an existing result file; the result path goes through the same URL
        // conversion as the source.
        vStorableDoc.storeToURL("file://".concat(((File)pRes).toURI().toURL().toExternalForm().substring(5)),vProps);
      
      } catch(Exception vE){
        // The cause is passed to HLogMgr.hAddMessage with a message, and whatever that returns is
        // rethrown.
        throw (Exception)HLogMgr.hAddMessage(vE, "Echec \u00e0 la transformation d'une ressource OpenDocument.");
      }
    } finally {
      if(vDocSrc != null){
        // Closing prefers XCloseable; an object without it is disposed through XComponent instead.
        vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
        if (vCloseableDoc!=null) {
          vCloseableDoc.close(false);
        } else {
          vCompDoc = (XComponent) UnoRuntime.queryInterface(XComponent.class, vDocSrc);    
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
    // The MIME type is derived from the extension once and stored in the field, so later calls
    // skip the lookup.
    if(fMimeType==null && fExtension!=null){
      fMimeType = HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(fExtension);
    }
    return fMimeType;
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    if(fExtension==null && fMimeType!=null){
      fExtension = HMimeMgr.hGetMimeMgr(null).hGetExtFromMime(fMimeType);
    }
    return fExtension;
  }

  /**
   * Command-line use: the arguments are the source file, the result file and the filter name. The
   * process ends through System.exit(0) after the attempt, whatever its outcome.
   */
  public static void main(String[] pArgs){
    try {
      TransformerExport vTransf = new TransformerExport();
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x","UTF-8"));
    } catch(Exception vE){
      vE.printStackTrace();
    } finally {
      System.exit(0);
    }
  }
  

  /**
   * Keys are matched case-sensitively, and unknown keys are ignored.
   */
  public void wSetProperty(String pKey, String pValue){
    if(pKey.equals("filterName")){
      fFilterName = pValue;
    } else if(pKey.equals("mimeType")){
      fMimeType = pValue;
    } else if(pKey.equals("extension")){
      fExtension = pValue;
    }
  }
}
