package eu.velvevo.core.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Dans les taches batch, on peut définir des sous parties, qui seront traitées par des objets différents.
 * Ces objets doivent coopérer, c'est pour cela qu'on a besoin d'un objet commun partagé, c'est le context.
 */
public class BatchContext {

   /**
    * Set by initContext; getDialog and getService rely on it, so initContext must be called before
    * they are used.
    */
   protected SvcBatchDialog fDialog;
   /**
    * Created on the first setVariable call; stays null until then, and the getters treat null as
    * an empty set of variables.
    */
   protected Map<String, VarValue> fVars;

   /**
    * Enrobage de la valeur d'une variable, qui indique si elle est publiable et comment l'écrire en xml.
    */
   public static class VarValue {
      protected Object fValue;
      protected boolean fPublishable;

      public VarValue() {}

      public VarValue(Object pValue, boolean pPublishable) {
         fValue = pValue;
         fPublishable = pPublishable;
      }

      public Object getValue() {
         return fValue;
      }

      public String getValueAsString() {
         return fValue != null ? fValue.toString() : "";
      }

      /**
       * Here the answer depends only on the flag given at construction; the context is not
       * consulted.
       */
      public boolean isPublishable(BatchContext pContext) {
         return fPublishable;
      }

      /**
       * A null value writes nothing. A CharSequence is written as it is, and anything else through
       * toString().
       */
      public void publishValue(IXmlWriter pXmlWriter, BatchContext pContext) throws Exception {
         if (fValue == null) {
            return;
         }
         if (fValue instanceof CharSequence) {
            pXmlWriter.writeText((CharSequence) fValue);
         } else {
            pXmlWriter.writeText(fValue.toString());
         }
      }

      @Override
      public String toString() {
         return getValueAsString();
      }
   }

   public BatchContext initContext(SvcBatchDialog pDialog) {
      fDialog = pDialog;
      return this;
   }

   public SvcBatchDialog getDialog() {
      return fDialog;
   }

   public SvcBatch getService() {
      return (SvcBatch) fDialog.getService();
   }

   public VarValue getVariable(String pKey) {
      if (fVars == null) {
         return null;
      }
      return fVars.get(pKey);
   }

   public Map<String, VarValue> getVariables() {
      // With no variable set this returns the shared immutable empty map, so callers must not
      // write into the result. Otherwise it is the live map.
      return fVars == null ? Collections.EMPTY_MAP : fVars;
   }

   /**
    * A null value removes the key instead of storing it. In both cases the previous wrapper for
    * the key is returned, or null.
    */
   public VarValue setVariable(String pKey, Object pValue, boolean pPublishable) {
      if (fVars == null) {
         fVars = new HashMap<>();
      }
      if (pValue == null) {
         return fVars.remove(pKey);
      }
      return fVars.put(pKey, new VarValue(pValue, pPublishable));
   }

   public Object setVariable(String pKey, VarValue pVarValue) {
      if (fVars == null) {
         fVars = new HashMap<>();
      }
      if (pVarValue == null) {
         return fVars.remove(pKey);
      }
      return fVars.put(pKey, pVarValue);
   }

}
