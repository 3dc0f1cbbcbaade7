/*
 * Keeps a per-database view of an index that maps each key to one record id, on top of a tree
 * shared through the storage manager. Outside a transaction, put and remove write the shared tree
 * at once under the storage manager's lock. Inside one, they only record the change in
 * fTransactionEntries, which get reads before the tree. At the end of a storage commit, onTxCommit
 * checks every recorded expected value and then applies the buffer in one locked pass, while a
 * rollback drops it. The variants taking an expected value throw OConcurrentModificationException
 * when the tree holds something else.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.DbListenerAbstract;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Index avec un rid par clef.<br/>
 * <br/>
 * Utilisation :
 * <div>{@link #get(Object)}, {@link #put(Object, Object)}, {@link #remove(Object)}</div>
 * <br/>
 * Optimistic Lock Exception: {@link #put(Object, Object, ORID)}, {@link #remove(Object, ORID)}
 */
public class IndexMonoRidDbMgr<K> extends DbListenerAbstract implements IIndexMonoDbMgr<K, ORID>, IRebuildManagerAdapter {

  /**
   * Sentinel for a buffered removal, always compared by identity, so an ordinary record id with
   * equal content is never taken for a removal.
   */
  protected static final ORID REMOVED = new ORecordId();

  /**
   * Buffered entry carrying an expected current value along with the value to write. The instance
   * itself holds the expected id and is compared with the tree value at commit. fAttemtedIsNull
   * marks the case where the key must be absent.
   */
  protected class ExpectedRecordId extends ORecordId {

    protected boolean fAttemtedIsNull;
    protected ORID    fNewRecordId;

    public ExpectedRecordId(ORID pNewRid) {
      // No expected id is copied in here, so only the flag tells commit to expect an absent key.
      fAttemtedIsNull = true;
      fNewRecordId = pNewRid;
    }

    public ExpectedRecordId(ORID pExpectedRid, ORID pNewRid) {
      super(pExpectedRid);
      fAttemtedIsNull = false;
      fNewRecordId = pNewRid;
    }
  }

  protected IndexMonoRidStMgr<K> fStManager;

  protected IDatabase            fDatabase;

  /**
   * Holds the transaction's changes per key: a plain value, REMOVED or an ExpectedRecordId. It is
   * created on the first write, cleared after commit and set to null on rollback.
   */
  protected Map<K, ORID>         fTransactionEntries;

  public IndexMonoRidDbMgr(IndexMonoRidStMgr<K> pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    fDatabase.registerListener(this);
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == IRebuildManagerAdapter.class) {
      return (I) this;
    }
    return null;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  @Override
  public ORID get(K pKey) {
    // A buffered entry wins over the tree. A wrapper is unwrapped to its new value, and REMOVED
    // yields null without reading the tree; for example, after remove(k) in a transaction, get(k)
    // is null even though the tree still maps k.
    if (fDatabase.isInTransaction() && fTransactionEntries != null) {
      ORID vResult = fTransactionEntries.get(pKey);
      if (vResult != null && vResult.getClass() == ExpectedRecordId.class) {
        vResult = ((ExpectedRecordId) vResult).fNewRecordId;
      }
      if (vResult != null) {
        return vResult != REMOVED ? vResult : null;
      }
    }

    // Both acquire methods take the same lock, so this read waits for any writer, and the finally
    // releases it even if the lookup throws.
    MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireSharedTree();
    try {
      return vTree.get(pKey);
    } finally {
      fStManager.releaseSharedTree();
    }
  }

  @Override
  public void put(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // Replaces any earlier buffered entry for the key, including one carrying an expected value,
      // whose check is then no longer made at commit.
      fTransactionEntries.put(pKey, pValue);
    } else {
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try {
        vTree.put(pKey, pValue);
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  @Override
  public void remove(K pKey) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<K, ORID>();
      }
      fTransactionEntries.put(pKey, REMOVED);
    } else {
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try {
        vTree.remove(pKey);
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  public void put(K pKey, ORID pValue, ORID pExpectedCurrentValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // A null expectation means the key must be absent at commit; otherwise the expected id is
      // kept in the wrapper next to the new value.
      ExpectedRecordId vRid = pExpectedCurrentValue == null ? new ExpectedRecordId(pValue) : new ExpectedRecordId(pExpectedCurrentValue,
          pValue);
      fTransactionEntries.put(pKey, vRid);
    } else {
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try {
        ORID vCurrent = vTree.get(pKey);
        // The change goes ahead only when both values are null or both are equal ids. For example,
        // expecting #5:3 while the tree holds #5:4, or expecting null while any id is stored,
        // throws and leaves the tree unchanged.
        if (!(vCurrent == null && pExpectedCurrentValue == null || vCurrent != null && pExpectedCurrentValue != null && vCurrent
            .equals(pExpectedCurrentValue))) {
          throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.");
        }
        vTree.put(pKey, pValue);
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  public void remove(K pKey, ORID pExpectedCurrentValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<K, ORID>();
      }
      // The removal is buffered with REMOVED as its new value, so get already returns null for the
      // key during the transaction.
      ExpectedRecordId vRid = pExpectedCurrentValue == null ? new ExpectedRecordId(REMOVED) : new ExpectedRecordId(pExpectedCurrentValue, REMOVED);
      fTransactionEntries.put(pKey, vRid);
    } else {
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try {
        ORID vCurrent = vTree.get(pKey);
        if (!(vCurrent == null && pExpectedCurrentValue == null || vCurrent != null && pExpectedCurrentValue != null && vCurrent
            .equals(pExpectedCurrentValue))) {
          throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.");
        }
        vTree.remove(pKey);
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  @Override
  public SortedMap<K, ORID> getCommitedMap() {
    return fStManager.getCommitedMap();
  }

  /**
   * Appelé par IndexMonoRidStMgr (IStorageTxListener) à la fin de la commit.
   */
  public void onTxCommit() {
    if (fTransactionEntries != null && fTransactionEntries.size() > 0) {
      MVRBTreeStorageLazySave<K, ORID> vTree = fStManager.acquireExclusiveTree();
      try {
        // All expected values are checked before the tree is touched.
        for (Map.Entry<K, ORID> vEntry : fTransactionEntries.entrySet()) {
          ORID vRid = vEntry.getValue();
          if (vRid != null && vRid.getClass() == ExpectedRecordId.class) {
            ORID vCurrent = vTree.get(vEntry.getKey());
            // The wrapper itself is the expected id unless the key was expected to be absent.
            ORID vExpected = ((ExpectedRecordId) vRid).fAttemtedIsNull ? null : vRid;
            if (!(vCurrent == null && vExpected == null || vCurrent != null && vExpected != null && vCurrent.equals(vExpected))) {
              throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.");
            }
          }
        }
        //Si dans cette boucle on a un problème alors une exception est levée.
        for (Map.Entry<K, ORID> vEntry : fTransactionEntries.entrySet()) {
          ORID vRid = vEntry.getValue();
          if (vRid != null && vRid.getClass() == ExpectedRecordId.class) {
            ORID vCurrent = vTree.get(vEntry.getKey());
            ORID vNewValue = ((ExpectedRecordId) vRid).fNewRecordId;
            ORID vExpected = ((ExpectedRecordId) vRid).fAttemtedIsNull ? null : vRid;
            if (!(vCurrent == null && vExpected == null || vCurrent != null && vExpected != null && vCurrent.equals(vExpected))) {
              throw new OConcurrentModificationException("Update index : expectedCurrentValue not valid.");
            }
            if (vNewValue == REMOVED) {
              vTree.remove(vEntry.getKey());
            } else {
              vTree.put(vEntry.getKey(), vNewValue);
            }
          } else {
            // A plain entry from put or remove: REMOVED, or a null value put in the transaction,
            // deletes the key.
            if (vRid == null || vRid == REMOVED) {
              vTree.remove(vEntry.getKey());
            } else {
              vTree.put(vEntry.getKey(), vRid);
            }
          }
        }
        //On sauvegarde la tree.
        vTree.lazySave();
      } finally {
        // The buffer is emptied even when a check throws, so a failed commit leaves no changes
        // behind for the next transaction.
        fTransactionEntries.clear();
        fStManager.releaseExclusiveTree();
      }
    }
  }

  @Override
  public void onAfterTxRollback(final ODatabase pDatabase) {
    // Discards every buffered change; the next write in a transaction creates a new map.
    fTransactionEntries = null;
  }

  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    // Acts only in the prepareManagers stage by emptying the index. If that throws, the error is
    // logged and clearIndex(true) forgets the stored tree and builds a new one.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareManagers) {
      try {
        fStManager.clearIndex(false);
      } catch (RuntimeException e) {
        LogMgr.publishException(e, "Index corrupted. A new index will be created : " + getName());
        fStManager.clearIndex(true);
      }
    }
  }
}
