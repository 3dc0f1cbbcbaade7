/*
 * Keeps one in-memory instance per record during an operation and remembers which records must be
 * saved or deleted. Records enter through getRecordOrLoad, which reuses a buffered instance before
 * loading from the database, or through addRecord, which tags a record with an operation.
 * executeUpdates then sends the pending saves and deletes to the database in a single pass over
 * the buffer.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.utils.collection.RecordableHashMap;

import java.util.Map;

/**
 *  Cette classe permet de garantir qu'un record n'a pas été chargé en double pendant les opérations.
 *  Les opérations save et delete demandées sont mémorisées puis exécutées par executeUpdates().
 */
public class BufferRecordsToUpdate<R extends ORecordInternal<?>> {

   public enum RecordOperation { none, save, delete }

   protected class Buffer extends RecordableHashMap<R, RecordOperation> {

      public R getRecord(OIdentifiable pRid) {
         RecordableHashMap.Entry<R, RecordOperation> vEntry = this.getEntry(pRid);
         if (vEntry == null) {
            return null;
         }
         return vEntry.getKey();
      }
   }

   protected IDatabase fDb;
   protected Buffer fBuffer = new Buffer();

   public R getRecord(OIdentifiable pRid) {
      return fBuffer.getRecord(pRid);
   }

   public BufferRecordsToUpdate(IDatabase pDb) {
      fDb = pDb;
   }

   public R getRecord(ORID pRid) {
      return fBuffer.getRecord(pRid);
   }

   /**
    * A loaded record is buffered with none, so later lookups return this same instance; a null
    * load is not cached, so the next call tries the database again.
    */
   public R getRecordOrLoad(ORID pRid) {
      R vRec = fBuffer.getRecord(pRid);
      if (vRec != null) {
         return vRec;
      }
      vRec = (R) fDb.load(pRid);
      if (vRec != null) {
         fBuffer.put(vRec, RecordOperation.none);
      }
      return vRec;
   }

   /**
    * Keeps the strongest requested operation, delete over save over none: save then none stays
    * save, delete then save stays delete, and none then delete becomes delete.
    */
   public void addRecord(R pRecord, RecordOperation pOp) {
      RecordOperation vPreviousOp = fBuffer.put(pRecord, pOp);
      if (vPreviousOp != null) {
         switch (vPreviousOp) {
            case save:
               if (pOp == RecordOperation.none) {
                  // "none" ne doit pas écraser un "save" déjà demandé
                  fBuffer.put(pRecord, RecordOperation.save);
               }
               break;
            case delete:
               if (pOp != RecordOperation.delete) {
                  // une suppression déjà demandée est conservée
                  fBuffer.put(pRecord, RecordOperation.delete);
               }
         }
      }
   }

   /**
    * Records tagged none were only read, so they are neither saved nor deleted.
    */
   public void executeUpdates() {
      // delete et save
      for (Map.Entry<R, RecordOperation> vEntry : fBuffer.entrySet()) {
         switch (vEntry.getValue()) {
            case save:
               fDb.save(vEntry.getKey());
               break;
            case delete:
               fDb.delete(vEntry.getKey());
         }
      }
   }

}
