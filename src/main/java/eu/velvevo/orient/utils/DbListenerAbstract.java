/*
 * Database listener whose every callback does nothing, so a subclass overrides only the events it
 * needs. Methods without @Override still implement the listener interface, and the empty bodies
 * keep unhandled events harmless.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;

/**
 * Implémentation vide de {@link ODatabaseListener}, à surcharger.
 */
public class DbListenerAbstract implements ODatabaseListener {

   @Override
   public void onAfterTxCommit (ODatabase pDatabase) {
      ;
   }

   @Override
   public void onAfterTxRollback (ODatabase pDatabase) {
      ;
   }

   public void onBeforeTxBegin (ODatabase pDatabase) {
      ;
   }

   @Override
   public void onBeforeTxCommit (ODatabase pDatabase) {
      ;
   }

   @Override
   public void onBeforeTxRollback (ODatabase pDatabase) {
      ;
   }

   public void onClose (ODatabase pDatabase) {
      ;
   }

   public void onCreate (ODatabase pDatabase) {
      ;
   }

   public void onDelete (ODatabase pDatabase) {
      ;
   }

   public void onOpen (ODatabase pDatabase) {
      ;
   }

   /**
    * Returns false for every reported corruption; a subclass needing another answer must override
    * this method.
    */
   public boolean onCorruptionRepairDatabase (ODatabase pIDatabase, String pIReason, String pIWhatWillbeFixed) {
      return false;
   }

}
