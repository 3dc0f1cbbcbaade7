/*
 * Keeps an optimistic transaction's pending record operations in memory until the storage writes
 * them at commit. saveRecord and deleteRecord go through addRecord, which fires before and after
 * hooks, gives new records negative cluster positions and merges repeated operations on one RID
 * into a single entry. loadRecord and getRecord answer from these entries before reading storage.
 * clearRecordEntries moves the current batch into allEntries, and lookups search both; close
 * clears everything and only begin makes the object usable again.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabaseComplex;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.db.record.ORecordOperation;
import com.orientechnologies.orient.core.exception.OTransactionException;
import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageEmbedded;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionAbstract;
import com.orientechnologies.orient.core.tx.OTransactionIndexChanges;
import com.orientechnologies.orient.core.tx.OTransactionRealAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transaction implementation that use the optimistic strategy.<br/>
 * Transactions can't span multiple engine.
 */
public class TransactionOptimistic extends OTransactionAbstract {
  /**
   * Shared by all instances; each constructor takes the next value, so ids start at 1.
   */
  protected static AtomicInteger          txSerial           = new AtomicInteger();

  protected int                           id;

  /**
   * Maps a copy of a temporary RID to its record, so the entry is still found after the record's
   * RID has changed.
   */
  protected Map<ORID, ORecord<?>>         temp2persistent    = new HashMap<ORID, ORecord<?>>();
  /**
   * Keys are compared by equals, so two equal RIDs held as different objects find the same entry.
   */
  protected Map<ORID, ORecordOperation>   allEntries         = new HashMap<ORID, ORecordOperation>();
  /**
   * Operations of the current batch in insertion order; clearRecordEntries moves them into
   * allEntries.
   */
  protected Map<ORID, ORecordOperation>   recordEntries      = new LinkedHashMap<ORID, ORecordOperation>();
  /**
   * Next position for a new record: -2, then -3, -4 and so on; close resets it to -2.
   */
  protected int                           newObjectCounter   = -2;
  protected boolean                       fUsingLog;

  public TransactionOptimistic(final ODatabaseRecordTx iDatabase) {
    super(iDatabase);
    id = txSerial.incrementAndGet();
    fUsingLog = OGlobalConfiguration.TX_USE_LOG.getValueAsBoolean();
  }

  /**
   * Called by client before any operation.<br/>
   * <br/>
   * <b>Transactions can't be nested</b>. If <code>begin()</code> is called
   * multiple time before a <code>rollback()</code> or <code>commit()</code> then
   * they will be ignored.<br/>
   */
  public void begin() {
    status = TXSTATUS.BEGUN;
  }

  /**
   * Execute the commit
   * 
   */
  public void commit() {
    checkTransaction();

    // With COMMITTING set, any addRecord call reaching this transaction on an embedded storage
    // writes the record directly.
    status = TXSTATUS.COMMITTING;

    database.getStorage().commit(this);
  }

  /**
   * Rolls back pending changes.
   */
  public void rollback() {
    checkTransaction();
    status = TXSTATUS.ROLLBACKING;

    // The cache is emptied and every record in both maps is unloaded, but the entries themselves
    // stay until close.
    database.getLevel1Cache().invalidate();

    for (ORecordOperation v : recordEntries.values())
      v.getRecord().unload();

    for (ORecordOperation v : allEntries.values())
      v.getRecord().unload();
  }

  public ORecordInternal<?> loadRecord(final ORID iRid, final ORecordInternal<?> iRecord, final String iFetchPlan) {
    checkTransaction();

    ORecordInternal<?> txRecord = getRecord(iRid);
    // A record deleted in this transaction reads as null, and a pending record is returned without
    // touching storage, so iRecord and iFetchPlan only apply to the storage read.
    if (txRecord == OTransactionRealAbstract.DELETED_RECORD)
      // DELETED IN TX
      return null;

    if (txRecord != null)
      return txRecord;

    txRecord = database.executeReadRecord((ORecordId)iRid, iRecord, iFetchPlan, false);

    return txRecord;
  }

  public void deleteRecord(final ORecordInternal<?> iRecord, final ODatabaseComplex.OPERATION_MODE iMode) {
    // A record without a valid RID has no stored copy, so nothing is queued and no hook fires.
    if (!iRecord.getIdentity().isValid())
      // NOT VALID (HAS NOT YET RID?) JUST RETURN
      return;

    addRecord(iRecord, ORecordOperation.DELETED, null);
  }

  public void saveRecord(final ORecordInternal<?> iRecord, final String iClusterName, final ODatabaseComplex.OPERATION_MODE iMode, boolean iForceCreate,
      final ORecordCallback<? extends Number> iRecordCreatedCallback) {
    if (iRecord == null)
      // NOT VALID
      return;

    // A valid RID queues an update, otherwise a create.
    addRecord(iRecord, iRecord.getIdentity().isValid() ? ORecordOperation.UPDATED : ORecordOperation.CREATED, iClusterName);
  }

  public void addRecord(final ORecordInternal<?> iRecord, final byte iStatus, final String iClusterName) {
    checkTransaction();

    // LOADED fires read hooks; a status outside these four fires no hook.
    switch (iStatus) {
      case ORecordOperation.LOADED:
        database.callbackHooks(ORecordHook.TYPE.BEFORE_READ, iRecord);
        break;

      case ORecordOperation.UPDATED:
        database.callbackHooks(ORecordHook.TYPE.BEFORE_UPDATE, iRecord);
        break;

      case ORecordOperation.DELETED:
        database.callbackHooks(ORecordHook.TYPE.BEFORE_DELETE, iRecord);
        break;

      case ORecordOperation.CREATED:
        database.callbackHooks(ORecordHook.TYPE.BEFORE_CREATE, iRecord);
        break;
    }

    try {
      if (iRecord.getIdentity().isTemporary())
        // COPY THE KEY SINCE THE RECORD'S RID IS MUTABLE
        temp2persistent.put(iRecord.getIdentity().copy(), iRecord);

      // Otherwise the operation is only recorded and storage is untouched until commit.
      if (status == TXSTATUS.COMMITTING && database.getStorage() instanceof OStorageEmbedded) {
        // WHILE COMMITTING ON AN EMBEDDED STORAGE, WRITE THE RECORD DIRECTLY

        switch (iStatus) {
          case ORecordOperation.UPDATED:
          case ORecordOperation.CREATED:
            // UPDATE IT
            database.executeSaveRecord(iRecord, iClusterName, iRecord.getVersion(), iRecord.getRecordType(), false, ODatabaseComplex.OPERATION_MODE.SYNCHRONOUS,
                false, null);
            break;
          case ORecordOperation.DELETED:
            // DELETE IT
            database.executeDeleteRecord(iRecord, iRecord.getVersion(), false, false, ODatabaseComplex.OPERATION_MODE.SYNCHRONOUS);
            break;
        }
      } else {
        ORecordId rid = (ORecordId)iRecord.getIdentity();
        // A new record gets its cluster from iClusterName or the database default and a negative
        // position: the first two new records in a fresh transaction get -2 and -3, which make
        // their RIDs temporary.
        if (!rid.isValid()) {
          // NOT VALID RID, CREATE A NEW ONE
          iRecord.onBeforeIdentityChanged(rid);
          // SETS THE CLUSTER ID IF NOT YET DEFINED
          if (rid.clusterId == -1)
            rid.clusterId = iClusterName != null ? database.getClusterIdByName(iClusterName) : database.getDefaultClusterId();
          rid.clusterPosition = newObjectCounter--;
          iRecord.onAfterIdentityChanged(iRecord);
        } else
          // UPDATE THE CACHE
          database.getLevel1Cache().freeRecord(rid);

        // Entries in allEntries are found too, so an operation from an earlier batch is merged
        // rather than queued again.
        final ORecordOperation txEntry = getRecordEntry(rid);

        if (txEntry == null) {

          // A temporary RID with no entry is registered only when it is being created; an update
          // or delete of such a record is dropped.
          if (!rid.isTemporary() || iStatus == ORecordOperation.CREATED) {
            // NEW ENTRY: JUST REGISTER IT
            final ORecordOperation entry = new ORecordOperation((OIdentifiable)iRecord, iStatus);
            recordEntries.put(rid, entry);

          }
        } else {
          // UPDATE PREVIOUS STATUS
          txEntry.record = iRecord;
          // The newest record instance replaces the stored one, then the type only moves forward:
          // LOADED to UPDATED or DELETED, UPDATED to DELETED; CREATED stays CREATED on an update,
          // and DELETED never changes.
          switch (txEntry.type) {
            case ORecordOperation.LOADED:
              switch (iStatus) {
                case ORecordOperation.UPDATED:
                  txEntry.type = ORecordOperation.UPDATED;
                  break;
                case ORecordOperation.DELETED:
                  txEntry.type = ORecordOperation.DELETED;
                  break;
              }
              break;
            case ORecordOperation.UPDATED:
              switch (iStatus) {
                case ORecordOperation.DELETED:
                  txEntry.type = ORecordOperation.DELETED;
                  break;
              }
              break;
            // The removal affects only recordEntries; an entry already moved to allEntries stays
            // there as CREATED.
            case ORecordOperation.CREATED:
              switch (iStatus) {
                case ORecordOperation.DELETED:
                  // CREATED THEN DELETED IN THE SAME TX: FORGET IT
                  recordEntries.remove(rid);
                  break;
              }
              break;
          }
        }
      }

      switch (iStatus) {
        case ORecordOperation.LOADED:
          database.callbackHooks(ORecordHook.TYPE.AFTER_READ, iRecord);
          break;

        case ORecordOperation.UPDATED:
          database.callbackHooks(ORecordHook.TYPE.AFTER_UPDATE, iRecord);
          break;

        case ORecordOperation.DELETED:
          database.callbackHooks(ORecordHook.TYPE.AFTER_DELETE, iRecord);
          break;

        case ORecordOperation.CREATED:
          database.callbackHooks(ORecordHook.TYPE.AFTER_CREATE, iRecord);
          break;
      }

    } catch (Throwable t) {
      // The exception is passed to the failure hooks and then rethrown. A failure on LOADED
      // triggers no hook.
      switch (iStatus) {
        case ORecordOperation.UPDATED:
          database.callbackHooks(ORecordHook.TYPE.UPDATE_FAILED, iRecord);
          break;
        case ORecordOperation.DELETED:
          database.callbackHooks(ORecordHook.TYPE.DELETE_FAILED, iRecord);
          break;
        case ORecordOperation.CREATED:
          database.callbackHooks(ORecordHook.TYPE.CREATE_FAILED, iRecord);
          break;
      }
      // Runtime exceptions and errors keep their type; any other throwable is wrapped in a
      // RuntimeException.
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
      throw new RuntimeException(t);
    }
  }

  @Override
  public String toString() {
    // recEntries counts only the current batch, not allEntries.
    return "TransactionOptimistic [id=" + id + ", status=" + status + ", recEntries=" + recordEntries.size() + ']';
  }

  public boolean isUsingLog() {
    return fUsingLog;
  }

  public void setUsingLog(boolean pUseLog) {
    fUsingLog = pUseLog;
  }

  @Override
  public void close() {
    // After the reset, every operation that checks the transaction fails until begin sets BEGUN
    // again.
    temp2persistent.clear();
    allEntries.clear();
    recordEntries.clear();
    newObjectCounter = -2;
    status = TXSTATUS.INVALID;
    database.setDefaultTransactionMode();
  }

  public int getId() {
    return id;
  }

  public void clearRecordEntries() {
    // For an RID present in both maps, the newer operation from recordEntries replaces the older
    // one.
    allEntries.putAll(recordEntries);
    recordEntries.clear();
  }

  public Collection<ORecordOperation> getCurrentRecordEntries() {
    // Both getters return live views of the map values, not copies.
    return recordEntries.values();
  }

  public Collection<ORecordOperation> getAllRecordEntries() {
    return allEntries.values();
  }

  public ORecordOperation getRecordEntry(ORID iRid) {
    // A temporary RID is first replaced by the identity its record has now, so a lookup with the
    // old RID still works once the record has been given another; the current batch is searched
    // before allEntries.
    if (iRid.isTemporary()) {
      final ORecord<?> record = temp2persistent.get(iRid);
      if (record != null && !record.getIdentity().equals(iRid))
        // THE RECORD GOT A NEW IDENTITY: USE IT
        iRid = record.getIdentity();
    }

    ORecordOperation e = recordEntries.get(iRid);
    if (e != null)
      return e;

    e = allEntries.get(iRid);
    if (e != null)
      return e;

    return null;
  }

  public ORecordInternal<?> getRecord(ORID iRid) {
    final ORecordOperation txEntry = getRecordEntry(iRid);

    // DELETED_RECORD stands for a deleted entry; null means the transaction has no entry for the
    // RID.
    if (txEntry != null)
      return txEntry.type == ORecordOperation.DELETED ? (ORecordInternal<?>) OTransactionRealAbstract.DELETED_RECORD : txEntry.getRecord();

    return null;
  }

  public List<ORecordOperation> getRecordEntriesByClass(final String iClassName) {
    return Collections.EMPTY_LIST;
  }

  public List<ORecordOperation> getNewRecordEntriesByClusterIds(final int[] iIds) {
    ArrayList<ORecordOperation> vResult = new ArrayList<ORecordOperation>();
    // A null array selects every created entry; otherwise an entry matching any listed cluster id
    // is added once, even if that id repeats.
    if (iIds == null) {
      for (ORecordOperation vEntry : recordEntries.values()) {
        if (vEntry.type == ORecordOperation.CREATED)
          vResult.add(vEntry);
      }
    } else {
      for (ORecordOperation vEntry : recordEntries.values()) {
        for (int vId : iIds) {
          if (vEntry.getRecord()!=null && vEntry.getRecord().getIdentity().getClusterId() == vId && vEntry.type == ORecordOperation.CREATED) {
            vResult.add(vEntry);
            break;
          }
        }
      }
    }
    return vResult;
  }

  /**
   * Index changes are not tracked here: these methods do nothing and the getters return null.
   */
  public void clearIndexEntries() {
  }

  public List<String> getInvolvedIndexes() {
    return null;
  }

  public ODocument getIndexChanges() {
    return null;
  }

  public OTransactionIndexChanges getIndexChanges(final String iIndexName) {
    return null;
  }

  public void addIndexEntry(final OIndex<?> delegate, final String iIndexName, final OTransactionIndexChanges.OPERATION iOperation, final Object iKey,
      final OIdentifiable iValue) {
  }

  public void updateIndexIdentityAfterCommit(final ORID oldRid, final ORID newRid) {
  }

  protected void checkTransaction() {
    // Any status other than INVALID passes, including COMMITTING and ROLLBACKING.
    if (status == TXSTATUS.INVALID)
      throw new OTransactionException("Invalid state of the transaction. The transaction must be begun.");
  }
}
