/*
 * Extends the record transaction database so that begin/commit calls can nest and only the
 * outermost commit reaches storage. If that commit throws ONeedRetryException, the registered
 * transaction tasks are replayed in a fresh optimistic transaction, up to 100 more times. Saving
 * and deleting RecordStructImpl records runs their onPersist hooks inside a signed nesting
 * counter, which lets a hook open a transaction that is committed when the outermost persist call
 * ends. enforceRid writes placeholder records straight to storage and lists them so that a
 * rollback can delete them. Per-database managers and a bounded identity map of retained objects
 * are also kept here, and the memory manager may drop that map.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseComplex;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.exception.OTransactionException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionNoTx;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.impl.SubRecordStructImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DatabaseStructTx extends ODatabaseRecordTx implements IDatabase, IMemoryOwner {
  /**
   * Cap on retained objects: once the map holds this many entries, the next put empties it first.
   */
  public static int MAX_RETAINEDOBJECTS = 128;

  /**
   * When enabled, retry exceptions met during commit are published at info level; otherwise they
   * are discarded with removeException.
   */
  public static TracePoint sTraceRetry = TraceMgr.register(DatabaseStructTx.class.getName() + ".retryCommit", null, true);

  /**
   * Zero-filled content of the minimum record length, written by enforceRid to reserve a storage
   * position before the real content is saved.
   */
  protected final static byte[] BYTES_NULL = new byte[RecordStructImpl.sMinBytesLength];

  /**
   * Depth of begin() calls not yet matched by commit(); a commit reaches storage only when this
   * drops to zero.
   */
  protected int fTransactionStack;
  /**
   * Tasks that rebuild the current transaction's work; commit() replays them when storage asks for
   * a retry.
   */
  protected List<Callable<?>> fTransactionTasks;
  protected List<Callable<?>> fAfterCommitTasks;
  protected Map<String, IDbManager> fManagers = null;
  protected List<ORecordId> fCreatedRid = new ArrayList<ORecordId>();
  protected RetainedObjectMap fRetainedObjects = new RetainedObjectMap(DatabaseStructTx.MAX_RETAINEDOBJECTS);
  /**
   * Depth of nested persist calls. A positive value means no transaction was enforced and a
   * negative value means one was, so the magnitude is the depth and the sign is the flag.
   */
  protected int fEnforceTransState = 0;

  protected class RetainedObjectMap extends IdentityHashMap<Object, Object> {
    public RetainedObjectMap(int pExpectedMaxSize) {
      super(pExpectedMaxSize);
    }

    @Override
    public Object put(final Object key, final Object value) {
      // Clears everything rather than evicting one entry, so the map never holds more than the
      // cap; a put that only replaces an existing key still clears a full map.
      if (size() >= MAX_RETAINEDOBJECTS) {
        super.clear();
      }
      return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends Object, ? extends Object> pM) {
      throw new ScException("Not implemented");
    }

    @Override
    public void clear() {
      // Skips the clear work when the map is already empty, since clear is called on every commit
      // failure, rollback and close.
      if (size() > 0) super.clear();
    }
  }

  public DatabaseStructTx(final String pURL) {
    super(pURL, RecordStructImpl.RECORD_TYPE);
    // Paired with the unregister call in close(), so the memory manager can call freeMemory while
    // the database is open.
    MemoryMgr.registerMemoryOwner(this);
  }

  public void setEnforceTransStateOnPersistStart() {
    // Keeps the sign and grows the magnitude. For example, 2 becomes 3 and -2 becomes -3.
    if (fEnforceTransState >= 0)
      fEnforceTransState++;
    else
      fEnforceTransState--;
  }

  public void setEnforceTransStateOnPersistEnd() {
    // Only an enforced transaction is committed here, and only when the outermost persist call
    // ends. Example: start moves 0 to 1, a hook enforces and the value becomes -1, end moves -1 to
    // 0 and commit() runs. That commit balances the begin() made by enforceTransaction().
    if (fEnforceTransState < 0) {
      fEnforceTransState++;
      if (fEnforceTransState == 0) { // If a transaction is enforced, lets close it
        commit(); // If the transaction to close was not enforced (ie: >0), nothing to do,
        // the true commit will be performed at the end of the transaction (end >=0 -> 0)
      }
    }
    else fEnforceTransState--;
  }

  public boolean isTransactionEnforced() {
    return fEnforceTransState < 0;
  }

  @Override
  public void enforceTransaction() {
    // Outside any persist call there is no persist end that could close the transaction, so the
    // call is refused.
    if (fEnforceTransState == 0) throw new ScException("enforceTransaction() must never be called outside onPersisBefore process.");
    else if (fEnforceTransState > 0) {
      begin();
      // The depth is kept and the sign is flipped, so the matching persist end calls will count
      // back up to zero and commit.
      fEnforceTransState = -fEnforceTransState;
    }
    // Else transaction already enforced
  }

  // *******************************************************************************************
  // Delegations
  // *******************************************************************************************

  @Override
  public IRecordStruct<IValue<?>> newRecord(String pClusterName) {
    final RecordStructImpl<IValue<?>> vNew = new RecordStructImpl();
    // A null cluster name leaves the record's default cluster id untouched.
    if (pClusterName != null) ((ORecordId) vNew.getIdentity()).clusterId = getStorage().getClusterIdByName(pClusterName);
    return vNew;
  }

  @Override
  public <RET extends IValue<?>> ISubRecordStruct<RET> newSubRecord() {
    final SubRecordStructImpl vNew = new SubRecordStructImpl();
    ((ORecordId) vNew.getIdentity()).clusterId = getStorage().getClusterIdByName("subrec");
    return vNew;
  }

  @Override
  public <RET extends IValue<?>> ISubRecordStruct<RET> newSubRecord(String pClusterName) {
    final SubRecordStructImpl vNew = new SubRecordStructImpl();
    ((ORecordId) vNew.getIdentity()).clusterId = getStorage().getClusterIdByName(pClusterName != null ? pClusterName : "subrec");
    return vNew;
  }


  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<?>> RET loadValue(final ORID pRid) {
    if (pRid == null) return null;
    final IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) load(pRid);
    return vRec == null ? null : (RET) vRec.getValue();
  }

  @Override
  public boolean isInTransaction() {
    // Uses an exact class comparison, so only a plain OTransactionNoTx counts as no transaction.
    return getTransaction().getClass() != OTransactionNoTx.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IDbManager> RET getManager(String pName) {
    IDbManager vMgr = fManagers == null ? null : fManagers.get(pName);

    if (vMgr == null) {
      IStManager vStorMgr = getStorage().getDriver().getManager(pName);

      if (vStorMgr != null) {
        vMgr = vStorMgr.createDbManager(this);
        // When the storage manager returns itself, it is handed back without being cached, so each
        // call asks the driver again; only a distinct per-database manager is cached.
        if (vMgr != null && vMgr != vStorMgr) {
          if (fManagers == null) fManagers = new HashMap<String, IDbManager>();
          fManagers.put(pName, vMgr);
        }
      }
    }

    return (RET) vMgr;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IDbManager> RET getManagerIfExist(String pName) {
    return fManagers == null ? null : (RET) fManagers.get(pName);
  }

  @Override
  public IStorage getStorage() {
    return (IStorage) super.getStorage();
  }

  // *******************************************************************************************
  // Reentrant transaction api
  // *******************************************************************************************

  @Override
  public ODatabaseRecord begin() {
    return begin(OTransaction.TXTYPE.OPTIMISTIC);
  }

  @Override
  public ODatabaseRecord begin(final OTransaction.TXTYPE iType) {
    // Counted even for NOTX, so every begin() must still be matched by commit() or rollback().
    fTransactionStack++;

    if (iType == OTransaction.TXTYPE.NOTX) return this;

    // Only the outermost begin() creates a transaction; nested begins share the active one.
    if (getTransaction().getClass() == OTransactionNoTx.class) begin(new TransactionOptimistic(this));
    return this;
  }

  @Override
  public <RET extends ORecordInternal<?>> RET save(ORecordInternal<?> pRecord, String pClusterName, ODatabaseComplex.OPERATION_MODE iMode, boolean iForceCreate,
                                                   ORecordCallback<? extends Number> iCallback) {
    if (pRecord instanceof RecordStructImpl) {
      // Sets this database as the thread's current one, because onPersist of the record and its
      // subrecords needs it.
      setCurrentDatabaseinThreadLocal(); // Used or onPersist of rec and subrecs
      final RecordStructImpl vRecord = (RecordStructImpl) pRecord;
      boolean vThisRecordDirty = vRecord.isThisRecordDirty();
      final boolean vIsNew = pRecord.getIdentity().isNew();
      try {
        setEnforceTransStateOnPersistStart();
        // onPersist may enforce a transaction; that transaction is committed by the finally block
        // when this call is the outermost persist.
        if (vThisRecordDirty) vRecord.onPersist(vIsNew ? IValue.PersistEvent.onCreate : IValue.PersistEvent.onUpdate);
        vThisRecordDirty |= vRecord.dispatchSaveOnSubRecords(); // After onPersist (that can add subrecords)
        // The record is queued in the transaction only if it or one of its subrecords was dirty,
        // so saving an unchanged record does nothing.
        if (vThisRecordDirty) getTransaction().saveRecord(pRecord, pClusterName, iMode, iForceCreate, iCallback);
      } finally {
        setEnforceTransStateOnPersistEnd();
      }

      // Reached only when the save did not throw, so after a failure the dirty subrecord flags
      // stay set.
      vRecord.resetDirtySubRecords();

      return (RET) pRecord;
    }
    return super.save(pRecord, pClusterName, iMode, iForceCreate, iCallback);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ODatabaseRecord commit() {
    // Nested commits only lower the depth. For example, depth 2 becomes 1 and the method returns
    // without committing.
    if (--fTransactionStack <= 0) {
      if (fTransactionStack < 0) {
        fTransactionStack = 0;
        throw new OException("Commit() called without begin() or after a rollback() in an imbricated begin().");
      }
      List<Callable<?>> vList;
      try {
        // A negative value makes enforceTransaction() a no-op and keeps persist end calls from
        // committing again while this commit runs: -1 goes to -2 and back to -1, never to 0.
        fEnforceTransState = -1; //Dont allow enforce transaction during commit phase
        runCommit();
      } catch (ONeedRetryException e) {
        // With no tasks to replay, the retry exception is thrown to the caller after the pending
        // after-commit work is dropped.
        if (fTransactionTasks == null) {
          fAfterCommitTasks = null;
          getRetainedObjects().clear();
          throw e;
        }

        Orient.instance().getProfiler().updateCounter("DatabaseStructTx.NeedRetryException.1", 1);
        if (sTraceRetry.isEnabled()) LogMgr.publishException(e, "ONeedRetryException : will try again...", ILogMsg.LogType.Info);
        else LogMgr.removeException(e);

        int vCounter = 0;

        while (true) {
          getRetainedObjects().clear();

          // Discards the failed transaction before the tasks rebuild its work in a new optimistic
          // one.
          getTransaction().close();

          vList = fTransactionTasks;
          fTransactionTasks = null;

          begin(new TransactionOptimistic(this));

          try {
            // Depth 1 makes any begin/commit pairs inside the tasks nest instead of committing
            // early.
            fTransactionStack = 1; // Prevent multiple imbricated transactions in vList tasks
            try {
              for (Callable<?> vTask : vList)
                vTask.call();
              try {
                runCommit();
              } catch (ONeedRetryException ee) {
                vCounter++;

                Orient.instance().getProfiler().updateCounter("DatabaseStructTx.NeedRetryException." + vCounter, 1);

                // Counts failures of the replayed attempts. The 100th failure is logged and
                // rethrown, and the catch below wraps it.
                if (vCounter < 100) {
                  if (sTraceRetry.isEnabled()) LogMgr.publishException(ee, "ONeedRetryException: will try again: " + vCounter, ILogMsg.LogType.Info);
                  else LogMgr.removeException(ee);
                }
                else {
                  LogMgr.addMessage(ee, "ONeedRetryException: TOO MANY TRIES: " + vCounter);
                  throw ee;
                }
                continue;
              }
              break;
            } finally {
              fTransactionStack = 0;
            }
          } catch (final Exception ee) {
            fAfterCommitTasks = null;
            getRetainedObjects().clear();
            throw TunneledException.wrap(ee);
          }
        }
      } catch (final Exception e) {
        fAfterCommitTasks = null;
        getRetainedObjects().clear();
        throw TunneledException.wrap(e);
      } finally {
        fTransactionTasks = null;
        if (!fCreatedRid.isEmpty()) fCreatedRid.clear();
        // Runs whether the commit succeeded or failed, so the transaction is always closed and the
        // persist counter reset.
        getTransaction().close();
        fEnforceTransState = 0;
      }
      // After succesfull commit
      if (fAfterCommitTasks != null) {
        vList = fAfterCommitTasks;
        // Cleared first, so a task that registers new after-commit work starts a new list and does
        // not extend the list being run.
        fAfterCommitTasks = null;
        for (int i = 0, s = vList.size(); i < s; i++) { // pas d'itérateur (fAfterCommitTasks peut être récréée)
          try {
            vList.get(i).call();
          } catch (Throwable t) {
            LogMgr.publishException(t);
          }
        }
      }
    }
    return this;
  }

  /**
   * Runs the listener hooks and then the transaction commit. Any runtime failure of the commit
   * rolls back and is rethrown, and this is where commit() meets ONeedRetryException.
   */
  protected void runCommit() {
    setCurrentDatabaseinThreadLocal();

    // WAKE UP LISTENERS
    for (ODatabaseListener listener : underlying.getListeners()) {
      try {
        listener.onBeforeTxCommit(this);
      } catch (ONeedRetryException e) {
        runRollback(); // Show must go on
        throw e;
      } catch (Throwable t) {
        runRollback(); // Show must go on
        OLogManager.instance().debug(this, "Cannot commit the transaction: caught exception on execution of %s.onBeforeTxCommit()", t,
                                     OTransactionException.class, listener.getClass());
      }
    }

    // WAKE UP IN TX
    try {
      getTransaction().commit();
    } catch (RuntimeException e) {
      runRollback();
      throw e;
    }

    // WAKE UP LISTENERS
    for (ODatabaseListener listener : underlying.getListeners()) {
      try {
        // Failures here are only logged, because the data is already committed.
        listener.onAfterTxCommit(underlying);
      } catch (Throwable t) {
        OLogManager.instance().debug(this,
                                     "Error after the transaction has been committed. The transaction remains valid. The exception caught was on execution of %s.onAfterTxCommit()",
                                     t, OTransactionException.class, listener.getClass());
      }
    }
  }

  /**
   * Never throws. Listener failures and rollback failures are logged, and placeholder records from
   * enforceRid are deleted along with the transaction rollback.
   */
  protected void runRollback() {
    try {
      for (ODatabaseListener listener : underlying.getListeners())
        try {
          listener.onBeforeTxRollback(underlying);
        } catch (Throwable t) {
          OLogManager.instance().error(this, "Error before tx rollback", t);
        }

      getTransaction().rollback();
      rollbackCreatedRid();

      for (ODatabaseListener listener : underlying.getListeners())
        try {
          listener.onAfterTxRollback(underlying);
        } catch (Throwable t) {
          OLogManager.instance().error(this, "Error after tx rollback", t);
        }
    } catch (Throwable e) {
      LogMgr.publishException(e);
    }
  }

  @Override
  public ODatabaseRecord rollback() {
    // Does nothing when no transaction is active.
    if (getTransaction().isActive()) {
      try {
        runRollback();
        // Resets the depth to zero whatever the nesting level, so pending commit() calls from
        // outer levels will hit the "called without begin()" error.
        fTransactionStack = 0;
        fTransactionTasks = null;
        fAfterCommitTasks = null;
        getRetainedObjects().clear();
      } finally {
        getTransaction().close();
      }
    }
    return this;
  }

  @Override
  public void addTransactionTask(Callable<?> pTask) {
    // Needs a pending begin(); the depth counter is checked, not the transaction object.
    if (fTransactionStack == 0) throw new OException("No transaction pending.");
    if (fTransactionTasks == null) {
      fTransactionTasks = new ArrayList<Callable<?>>();
    }
    fTransactionTasks.add(pTask);
  }

  @Override
  public void addAfterCommitTask(Callable<?> pTask) {
    // Needs a real transaction object; a NOTX begin() does not count.
    if (!isInTransaction()) throw new OException("No transaction context.");
    if (fAfterCommitTasks == null) {
      fAfterCommitTasks = new ArrayList<Callable<?>>();
    }
    fAfterCommitTasks.add(pTask);
  }

  @SuppressWarnings("unchecked")
  public <DB extends ODatabase> DB open(String iUserName, String iUserPassword) {
    setCurrentDatabaseinThreadLocal();
    try {
      underlying.open(iUserName, iUserPassword);
      getLevel1Cache().startup();
    } catch (OException e) {
      // PASS THROUGHT
      close();
      throw e;
    } catch (Exception e) {
      // WRAP IT AS ODATABASE EXCEPTION
      close();
      throw new ODatabaseException("Can't open database", e);
    }
    return (DB) this;
  }


  @Override
  public void close() {
    super.close();
    MemoryMgr.unregisterMemoryOwner(this);
    getRetainedObjects().clear();
    // Cached managers are dropped, so the next getManager after reopening creates new ones.
    fManagers = null;
  }

  @SuppressWarnings("unchecked")
  public <DB extends ODatabase> DB create() {
    setCurrentDatabaseinThreadLocal();

    try {
      underlying.create();

      getLevel1Cache().startup();
      getStorage().getConfiguration().update();
    } catch (Exception e) {
      throw new ODatabaseException("Can't create database", e);
    }
    return (DB) this;
  }

  @Override
  public ODatabaseRecord delete(ORecordInternal<?> pRecord) {
    if (pRecord instanceof RecordStructImpl) {
      try {
        setEnforceTransStateOnPersistStart();
        ((RecordStructImpl) pRecord).onPersist(IValue.PersistEvent.onDelete);
        // The onDelete hook runs even for a record never stored, but storage is touched only for
        // records that have an identity.
        if (!pRecord.getIdentity().isNew()) super.delete(pRecord);
      } finally {
        setEnforceTransStateOnPersistEnd();
      }
    }
    else {
      // Deleting a record that was never stored is a no-op.
      if ((pRecord.getIdentity().isNew())) return this;
      super.delete(pRecord);
    }
    return this;
  }

  @Override
  public ORID enforceRid(final IRecordStruct<? extends IValue<?>> pRecord) {
    final ORecordId vId = (ORecordId) pRecord.getIdentity();
    if (vId.isNew()) {
      pRecord.onBeforeIdentityChanged(vId);
      int vClusterId = vId.getClusterId();
      // A cluster id of zero or less falls back to the "default" cluster.
      if (vClusterId <= 0) vClusterId = getStorage().getClusterIdByName("default");
      pRecord.setIdentity(vClusterId, -1L);
      final OStorageOperationResult<OPhysicalPosition> vPos = getStorage().createRecord(0, vId, BYTES_NULL, 0, pRecord.getRecordType(), 0, null);
      pRecord.setIdentity(vClusterId, vPos.getResult().clusterPosition);
      pRecord.setVersion(vPos.getResult().recordVersion);
      pRecord.onAfterIdentityChanged(pRecord);
      getLevel1Cache().updateRecord(pRecord); // Usefull for non tx db
      // Inside a transaction, a copy of the id is kept so a rollback can delete the placeholder;
      // outside one, the placeholder stays.
      if (isInTransaction()) fCreatedRid.add(vId.copy());
    }
    return vId;
  }

  @Override
  public ORID enforceRid(final IRecordStruct<? extends IValue<?>> pRecord, final String pClusterName) {
    final ORecordId vId = (ORecordId) pRecord.getIdentity();
    if (vId.isNew()) {
      pRecord.onBeforeIdentityChanged(vId);
      // Unlike the other overload, there is no fallback here: the given cluster name alone decides
      // the cluster.
      final int vClusterId = getStorage().getClusterIdByName(pClusterName);
      pRecord.setIdentity(vClusterId, -1L);
      final OStorageOperationResult<OPhysicalPosition> vPos = getStorage().createRecord(0, vId, BYTES_NULL, 0, pRecord.getRecordType(), 0, null);
      pRecord.setIdentity(vClusterId, vPos.getResult().clusterPosition);
      pRecord.setVersion(vPos.getResult().recordVersion);
      pRecord.onAfterIdentityChanged(pRecord);
      getLevel1Cache().updateRecord(pRecord); // Usefull for non tx db
      if (isInTransaction()) fCreatedRid.add(vId.copy());
    }
    return vId;
  }

  @Override
  public IdentityHashMap<Object, Object> getRetainedObjects() {
    return fRetainedObjects;
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    IdentityHashMap vPreviousMap = fRetainedObjects;
    if (vPreviousMap.size() > 12) {
      fRetainedObjects = new RetainedObjectMap(MAX_RETAINEDOBJECTS);
      return vPreviousMap.size() * 512;
    }
    return 0;
  }

  /**
   * Deletes every placeholder recorded by enforceRid; a failure is logged and the remaining ids
   * are still deleted.
   */
  protected void rollbackCreatedRid() {
    if (fCreatedRid.size() == 0) return;
    for (ORecordId vRid : fCreatedRid)
      try {
        getStorage().deleteRecord(vRid, -1, 0, null);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    fCreatedRid.clear();
  }
}
