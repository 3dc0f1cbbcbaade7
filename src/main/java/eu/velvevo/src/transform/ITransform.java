/*
 * Contract for turning a source object into a result object under TfmParams. InitAppTransform
 * creates implementations by class name, then configures them through the inner interface's
 * setters.
 */
package eu.velvevo.src.transform;

import java.net.URL;

public interface ITransform {

   String getTransformCode();

   /**
    * TransformContentException signals a failure caused by the source content;
    * TransformVolatileException signals a possibly transient technical failure.
    */
   void transform(Object pSrc, Object pRes, TfmParams pTfmParams) throws TransformContentException, TransformVolatileException, Exception;

   String getMimeType(TfmParams pTfmParams) throws Exception;
   
   String getFileExtension(TfmParams pTfmParams) throws Exception;

   boolean isSrcAllowed(Class pSrcClass, TfmParams pTfmParams);

   boolean isResAllowed(Class pResClass, TfmParams pTfmParams);

   public interface ITransformInternal extends ITransform {
      void setTransformCode(String pCode);

      void setTransformProperty(String pKey, String pValue);

      void setTransformProperty(String pKey, URL pUrl);
   }
}
