/*
 * Chooses an image transformer by the main MIME type of an OpenDocument source and hands the whole
 * source to it. Graphics, spreadsheet and formula documents go to the ODG, ODS and ODF
 * transformers, which are static instances shared by every call.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.transform.HTransformParams;

import java.io.File;

public class TransformerOd2Img extends TransformerOd2ImgBase {

   private final static TransformerOd2ImgBase TRANSFORM_ODG = new TransformerOdg2Img();
   private final static TransformerOd2ImgBase TRANSFORM_ODF = new TransformerOdf2Img();
   private final static TransformerOd2ImgBase TRANSFORM_ODS = new TransformerOds2Img();

   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      OoSrc vSrc = OoSrc.getOoSrc(pSrc);
      IHSourceElem vSrcElem = vSrc.getAsSourceFs();
      OdFile vOdFile = new OdFile();
      try {
         // The package is opened only to read its MIME type and is closed in finally; the delegate
         // receives the original OoSrc, not this package.
         vOdFile.initFromOdFile(vSrcElem);
         String vMime = vOdFile.getMainMime();
         // When the type is null or any other MIME type, no delegate runs and nothing is written
         // to pRes, and no exception is raised.
         if (vMime != null) {
            TransformerOd2ImgBase vTranfsorm = null;
            if (vMime.equals("application/vnd.oasis.opendocument.graphics")) {
               vTranfsorm = TRANSFORM_ODG;
            } else if (vMime.equals("application/vnd.oasis.opendocument.spreadsheet")) {
               vTranfsorm = TRANSFORM_ODS;
            } else if (vMime.equals("application/vnd.oasis.opendocument.formula")) {
               vTranfsorm = TRANSFORM_ODF;
            }
            if (vTranfsorm != null) {
               vTranfsorm.hTransform(vSrc, pRes, pParams);
            }
         }
      } finally {
         vOdFile.close();
      }
   }

   /**
    * Pour les tests
    */
   public static void main(String[] pArgs) {
      try {
         TransformerOd2Img vTransf = new TransformerOd2Img();
         // Argument 0 is the source file and argument 1 the result file; the size and output rules
         // are fixed here.
         File vRes = new File(pArgs[1]);
         String vArgs = "sizeRules=Dim(" +
               "minDpi'96' maxDpi'96'" +
               " Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";

         vTransf.hTransform(new File(pArgs[0]), vRes,
               HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + vArgs, "UTF-8"));
         System.exit(0);
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
   }

}
