/*
 * Builds an OpenDocument formula package from a source. It copies a bundled master package, puts
 * the source in as content.xml and, when a fontSize parameter is given, replaces settings.xml with
 * a filtered copy that carries that size. The master is written once to a temporary file that all
 * instances share, and that file is reused until it disappears.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerMml2Odf extends HTransformer{

   public static final String PARAM_FONTSIZE = "fontSize";

   /**
    * Temporary copy of the bundled master package, created lazily by getMasterOdf under that
    * method's class lock.
    */
   protected static File sMasterOdf = null;
   
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      IHSourceElem vNewSettings = null;
      OoSrc vSrc = OoSrc.getOoSrc(pSrc);
      OdFile vOdf = new OdFile();
      try {
         String vFontSize = getFontSize(pParams);
         
         vOdf.initFromOdFile(getMasterOdf());
         vOdf.addFile("content.xml", vSrc.getAsSource());
         if(vFontSize != null) {
            // The filter reads the master's settings.xml, not the source's, because content.xml is
            // the only entry taken from the source.
            vNewSettings = FormulaSettings.getFilteredContent(vOdf.getSourceEntry("settings.xml"), vFontSize);
            vOdf.addFile("settings.xml", vNewSettings);
         }
         
         vOdf.export(new FileOutputStream((File) pRes));
      } catch (Exception ex) {
         throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la transformation d'une ressource OpenDocument.");
      } finally {
         // The filtered settings element is a separate resource, so it is removed here after
         // export or failure. Errors from its removal are published, while errors from the two
         // closes are ignored.
         if(vNewSettings!=null) try {vNewSettings.hRemove();} catch(Exception e) {HLogMgr.hPublishException(e);}
         try {vSrc.close();} catch(Exception e) {}
         try {vOdf.close();} catch(Exception e) {}
      }
   }

   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return ".odf";
   }

   public String hGetMimeType(HTransformParams pParams) throws Exception {
      return HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(hGetFileExtension(pParams));
   }

   public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes);
   }

   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return IHSource.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
   }

   public static void main(String[] pArgs) {
      try {
         TransformerMml2Odf vTransf = new TransformerMml2Odf();
         vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&"+pArgs[2], "UTF-8"));
         System.exit(0);
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
   }
   /**
    * An empty value counts as absent, so both null and "" return null and settings.xml stays as it
    * is in the master.
    */
   protected String getFontSize(HTransformParams pParams) {
      String pFontSize = pParams.hGetValueParam(PARAM_FONTSIZE);
      if (pFontSize != null && pFontSize.length()>0)
         return pFontSize;
      return null;
   }

   protected synchronized static File getMasterOdf() throws Exception {
      // The copy is rebuilt when none exists yet or when the temporary file has been removed
      // since, so a deleted temp file is recreated on the next call.
      if(sMasterOdf == null || !sMasterOdf.isFile()) {
         InputStream vInput = TransformerMml2Odf.class.getResourceAsStream("DefaultFormula.odf");
         sMasterOdf = File.createTempFile("masterOdf", ".odf");
         sMasterOdf.deleteOnExit();
         OutputStream vOut = new FileOutputStream(sMasterOdf);
         try {
            HStream.hWrite(vInput, vOut);
         }finally{
            vOut.close();
         }
      }
      return sMasterOdf;
   }

}
