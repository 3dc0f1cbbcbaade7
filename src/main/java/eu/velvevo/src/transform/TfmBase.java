/*
 * Base for transformations that stores the code TransformMgr uses as its registry key. Property
 * setters do nothing here, so subclasses override only the ones they need.
 */
package eu.velvevo.src.transform;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.net.URL;

public abstract class TfmBase implements ITransform.ITransformInternal {

   // Statics

   public static final TracePoint sTrace = TraceMgr.register(TfmBase.class.getName());

   // Membres

   protected String fCode = null;

   // Propriétés

   @Override
   public String getTransformCode() {
      return fCode;
   }

   // Setters

   @Override
   public void setTransformCode(String pCode) {
      fCode = pCode;
   }

   /**
    * Ignored here; subclasses that read properties from the loader's XML override it.
    */
   @Override
   public void setTransformProperty(String pKey, String pValue) {
   }

   @Override
   public void setTransformProperty(String pKey, URL pUrl) {
   }

}
