/*
 * Tracks, for one database, the shared trees touched by its current transaction and drives their
 * commit and rollback through the transaction callbacks it registers for in its constructor.
 * getTreeMapInTrans records one pending overlay per tree record id in fTreeInTrans. Before commit,
 * those overlays move to fTreeInCommit, each tree's exclusive lock is taken and the updates are
 * written. After commit the locks are released; on rollback the trees are reloaded before release,
 * and trees created in the transaction are evicted from the storage manager's cache.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;
import eu.velvevo.orient.utils.DbListenerAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SharedTreeDbMgr extends DbListenerAbstract implements ISharedTreeDbMgr {

   protected SharedTreeStMgr fStMgr;
   protected IDatabase fDb;
   /**
    * Overlays opened during the current transaction and not yet pushed, keyed by tree record id,
    * or null when there are none; being sorted by ORID, each commit pass locks its trees in
    * record-id order.
    */
   protected Map<ORID, SharedTreeMapInTrans<?, ?>> fTreeInTrans;
   /**
    * Overlays whose trees were moved here for locking and pushing during commit; they stay here
    * until onAfterTxCommit or onBeforeTxRollback releases their locks.
    */
   protected Map<ORID, SharedTreeMapInTrans<?, ?>> fTreeInCommit;
   /**
    * Record ids of trees created inside the current transaction, so that a rollback can evict them
    * from the shared cache.
    */
   protected List<ORID> fCreatedTreeInTrans;

   public SharedTreeDbMgr(SharedTreeStMgr pStMgr, IDatabase pDb) {
      fStMgr = pStMgr;
      fDb = pDb;
      fDb.registerListener(this);
   }

   @Override
   public ISharedTreeStMgr getStorageManager() {
      return fStMgr;
   }

   @Override
   public String getName() {
      return ISharedTreeStMgr.NAME;
   }

   @Override
   public <T> T getAdapted(Class<T> pInterface) {
      return null;
   }

   /**
    * Loads or creates the tree record through the storage manager, then wraps it; when this
    * transaction already holds an overlay for the tree, the view layers over it so reads see
    * uncommitted changes, otherwise the view falls back to the record's own tree map.
    */
   public <K, V> SharedTreeMap<K, V> getTreeMap(ValueRefSharedTreeMap pTreePointer, StructTree pStructTree) {
      IRecordStruct<ValueTree<K, V>> vTree = fStMgr.<K, V>getRecordTree(pTreePointer, pStructTree, this, fDb);
      SharedTreeMapInTrans<K, V> vSubMap = null;
      if (fTreeInTrans != null) {
         vSubMap = (SharedTreeMapInTrans<K, V>) fTreeInTrans.get(pTreePointer.getRefRid());
      }

      return new SharedTreeMap<K, V>(vSubMap, pTreePointer, vTree);
   }

   public <K, V> SharedTreeMapInTrans<K, V> getTreeMapInTrans(ValueRefSharedTreeMap pTreePointer, IRecordStruct<ValueTree<K, V>> pTree) {
      SharedTreeMapInTrans<K, V> vResult = null;
      if (fTreeInTrans != null) {
         vResult = (SharedTreeMapInTrans<K, V>) fTreeInTrans.get(pTreePointer.getRefRid());
      }
      // Overlays already moved to fTreeInCommit are reused as well, so a tree touched again while
      // onBeforeTxCommit pushes updates keeps its single overlay and is not put back for a second
      // lock.
      if (vResult == null && fTreeInCommit != null) {
         vResult = (SharedTreeMapInTrans<K, V>) fTreeInCommit.get(pTreePointer.getRefRid());
      }
      // Only the first request for a tree creates an overlay; placing it in fTreeInTrans makes the
      // next commit pass lock and push it.
      if (vResult == null) {
         vResult = new SharedTreeMapInTrans<K, V>(pTreePointer, pTree);
         if (fTreeInTrans == null) {
            fTreeInTrans = new TreeMap<ORID, SharedTreeMapInTrans<?, ?>>();
         }
         fTreeInTrans.put(pTreePointer.getRefRid(), vResult);
      }
      return vResult;
   }

   @Override
   public void onBeforeTxCommit(ODatabase pDatabase) {
      // Multiple pass beacause pushUpdates can cause new added trees in transaction
      while (fTreeInTrans != null) {
         // Only the trees added since the previous pass are locked and pushed in this pass.
         Map<ORID, SharedTreeMapInTrans<?, ?>> vNewTrees = fTreeInTrans;
         // Copy fTreeInTrans => fTreeInCommit
         if (fTreeInCommit == null) {
            // A copy is taken; fTreeInTrans is set to null next, so both never share one map
            // afterwards.
            fTreeInCommit = new TreeMap<ORID, SharedTreeMapInTrans<?, ?>>(fTreeInTrans);
         } else {
            // Later passes add to the map that already holds earlier ones, so after commit or
            // rollback every tree handled during commit is found here for release.
            fTreeInCommit.putAll(fTreeInTrans);
         }
         // Cleared before pushing, so overlays created by commit() during this pass start a fresh
         // fTreeInTrans and drive another loop iteration; the loop stops once a pass adds none.
         fTreeInTrans = null;
         // Push updates
         for (Map.Entry<ORID, SharedTreeMapInTrans<?, ?>> vMapToCommit : vNewTrees.entrySet()) {
            // Acquire exclusive lock on tree
            ((RSTreeRWLock<?, ?>) vMapToCommit.getValue().getWrappedMap()).getLock().acquireExclusiveLock();
            // Push updates
            vMapToCommit.getValue().commit();
         }
      }
   }

   @Override
   public void onBeforeTxRollback(ODatabase pDatabase) {
      // Unpushed overlays are simply dropped, since their trees were never locked.
      if (fTreeInTrans != null) {
         fTreeInTrans.clear();
         fTreeInTrans = null;
      }
      if (fCreatedTreeInTrans != null) {
         // Each tree created in the transaction is evicted from the cache; if commit had already
         // locked it, it is unlocked and removed here so the reload loop below skips it.
         for (ORID vRid : fCreatedTreeInTrans) {
            fStMgr.cleanupTree(vRid);
            if (fTreeInCommit != null) {
               SharedTreeMapInTrans<?, ?> vTree = fTreeInCommit.remove(vRid);
               if (vTree != null) {
                  ((RSTreeRWLock<?, ?>) vTree.getWrappedMap()).getLock().releaseExclusiveLock();
               }
            }
         }
      }
      // Each remaining tree reloads from storage to discard the pushed changes, then is unlocked;
      // a reload failure is only logged, so the lock is still released.
      if (fTreeInCommit != null) {
         for (Map.Entry<ORID, SharedTreeMapInTrans<?, ?>> vMapToCommit : fTreeInCommit.entrySet()) {
            RSTreeRWLock<?, ?> vTree = (RSTreeRWLock<?, ?>) vMapToCommit.getValue().getWrappedMap();
            try {
               vTree.reloadTree();
            } catch (Exception e) {
               LogMgr.publishException(e);
            }
            vTree.getLock().releaseExclusiveLock();
         }
         fTreeInCommit.clear();
         fTreeInCommit = null;
      }

   }

   @Override
   public void onAfterTxCommit(ODatabase pDatabase) {
      // The pushed changes are now persisted, so the locks are released without a reload.
      if (fTreeInCommit != null) {
         for (Map.Entry<ORID, SharedTreeMapInTrans<?, ?>> vMapToCommit : fTreeInCommit.entrySet()) {
            // Release exclusive lock on tree
            ((RSTreeRWLock<?, ?>) vMapToCommit.getValue().getWrappedMap()).getLock().releaseExclusiveLock();
         }
         fTreeInCommit.clear();
         fTreeInCommit = null;
      }
      // Trees created in this transaction are now committed, so their ids no longer need eviction.
      if (fCreatedTreeInTrans != null) {
         fCreatedTreeInTrans = null;
      }

   }

   @Override
   public void onAfterTxRollback(ODatabase pDatabase) {
   }

   /**
    * Accepts only configs with the Shared concurrency policy; builds the sub-record in the
    * configured cluster, enforces its rid before storing the value built from a null pojo, and
    * records that rid when inside a transaction.
    */
   public ISubRecordStruct<ValueTree<?, ?>> createTree(StructTree pStructTree) {
      if (pStructTree.getTreeConfig().getConcurrencyPolicy() != ITreeStorageConfig.ConcurrencyPolicy.Shared) {
         throw new ScException("StructTree " + pStructTree + " concurrency policy not allowed in a shradeTree.");
      }
      ISubRecordStruct<ValueTree<?, ?>> vTree = fDb.newSubRecord(pStructTree.getTreeConfig().getClusterTree());
      fDb.enforceRid(vTree);
      vTree.setValue(pStructTree.toValue(null, vTree));
      if (fDb.isInTransaction()) {
         // On ROLLBACK, remove cached tree to force reload
         if (fCreatedTreeInTrans == null) {
            fCreatedTreeInTrans = new ArrayList<ORID>();
         }
         fCreatedTreeInTrans.add(vTree.getIdentity());
      }
      return vTree;
   }
}
