/*
 * Opens a file-based OpenDocument hidden in an office process reached through OoBootstrap, runs an
 * update of all its indexes, then saves it in place or to a second file and closes it. hTransform
 * does all the work, and the two allow checks limit source and result to File. wSetProperty fills
 * the mime type and extension fields; the getters derive either one from the other through
 * HMimeMgr when it is missing and cache it. main runs one transform from two command-line paths.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;

public class TransformerUpdate extends HTransformer {

   protected String fFilterName = null;
   protected String fMimeType = null;
   protected String fExtension = null;

   public void hTransform(Object pSrc, Object pRes, HTransformParams pCtx) throws Exception {
      try {
         XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
         String vUrlSrcDoc = "file://"+ ((File)pSrc).toURI().toURL().toExternalForm().substring(5);
         PropertyValue[] vProps = new PropertyValue[2];
         vProps[0] = new PropertyValue();
         vProps[0].Name = "Hidden";
         vProps[0].Value = Boolean.TRUE;                  
         vProps[1] = new PropertyValue();
         vProps[1].Name = "UpdateDocMode";
         // UpdateDocMode 3 is the UNO FULL_UPDATE constant, so links are updated on load without
         // asking.
         vProps[1].Value = new Short((short)3); 
         Object vDocSrc =  vCompLoader.loadComponentFromURL(vUrlSrcDoc, "_blank", 0, vProps);

         try {
            XModel vModelSrc = UnoRuntime.queryInterface(XModel.class, vDocSrc);
            XFrame vFrameDoc = vModelSrc.getCurrentController().getFrame();
            // Wait in proportion to the document size before dispatching the index update.
            long vOdFileSize = ((File)pSrc).length();
            // A 1,000,000-byte file gives a 2000 ms pause; an empty file gives none.
            long vTimeMs = vOdFileSize/500;
            Thread.sleep(vTimeMs);            
            XDispatchHelper vDipatchHelper = UnoRuntime.queryInterface(XDispatchHelper.class, OoBootstrap.createService("com.sun.star.frame.DispatchHelper"));
            vDipatchHelper.executeDispatch(UnoRuntime.queryInterface(XDispatchProvider.class, vFrameDoc), ".uno:UpdateAllIndexes", "", 0, null );
            XStorable vStorableDoc  = UnoRuntime.queryInterface(XStorable.class, vDocSrc);
            // File.equals compares abstract paths, so only an identical path string saves back to
            // the loaded URL; any other result is written as a copy, overwriting an existing file.
            if (pSrc.equals(pRes)) {
               vStorableDoc.store();
            } else {
               vProps = new PropertyValue[1]; 
               vProps[0] = new PropertyValue();
               vProps[0].Name = "Overwrite";
               vProps[0].Value = Boolean.TRUE;
               vStorableDoc.storeToURL("file://"+  ((File)pRes).toURI().toURL().toExternalForm().substring(5), vProps);
            }
         } catch (Throwable e) {
            // Any failure after loading closes the document before rethrowing, so the office
            // process keeps no hidden open document; errors while closing are only logged so they
            // do not hide the first error.
            if (vDocSrc != null) {
               try {
                  XCloseable vCloseableDoc = UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
                  if (vCloseableDoc != null) {
                     vCloseableDoc.close(false);
                  } else {
                     UnoRuntime.queryInterface(XComponent.class, vDocSrc).dispose();
                  }
               } catch (Exception e2) {
                  HLogMgr.hPublishException(e2);
               }
            }
            throw e;
         }
         // On success, close failures are logged and not thrown, so a result already saved is not
         // reported as a failed transform.
         if (vDocSrc != null) {
            try {
               XCloseable vCloseableDoc = UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
               if (vCloseableDoc != null) {
                  vCloseableDoc.close(false);
               } else {
                  UnoRuntime.queryInterface(XComponent.class, vDocSrc).dispose();
               }
            } catch (Exception e) {
               HLogMgr.hPublishException(e);
            }
         }            
      } catch (Exception e) {
         // Every exception, including the rethrown ones, leaves with a message added by HLogMgr.
         throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
      }
   }

   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pCtx) {
      return File.class.isAssignableFrom(pClassSrc);
   }

   public boolean hIsResAllowed(Class pClassRes, HTransformParams pCtx) {
      return File.class.isAssignableFrom(pClassRes);
   }

   public String hGetMimeType(HTransformParams pCtx) throws Exception {
      // If neither field is set, this returns null.
      if (fMimeType == null && fExtension != null) {
         fMimeType = HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(fExtension);
      }
      return fMimeType;
   }

   public String hGetFileExtension(HTransformParams pCtx) throws Exception {
      if (fExtension == null && fMimeType != null) {
         fExtension = HMimeMgr.hGetMimeMgr(null).hGetExtFromMime(fMimeType);
      }
      return fExtension;
   }

   
   public static void main(String[] pArgs) {
      try {
         TransformerUpdate vTransf = new TransformerUpdate();
         // The query string builds the parameters; the mime type and extension fields stay unset
         // here.
         vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8"));
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Exits with status 0 even after an exception has been printed.
         System.exit(0);
      }
   }

   public void wSetProperty(String pKey, String pValue) {
      // Unknown keys are ignored, and a null key throws a NullPointerException.
      if (pKey.equals("filterName")) {
         this.fFilterName = pValue;
      } else if (pKey.equals("mimeType")) {
         this.fMimeType = pValue;
      } else if (pKey.equals("extension")) {
         this.fExtension = pValue;
      }
   }
}
