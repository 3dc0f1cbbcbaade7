/*
 * Keeps one cache of lock-guarded trees keyed by record id for the whole driver, shared by every
 * SharedTreeDbMgr made through createDbManager. Every access to that cache goes through fLock. The
 * manager registers with the memory manager when the driver starts, and freeMemory then expunges
 * stale cache entries. On driver close it unregisters and clears the cache.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;
import eu.velvevo.orient.utils.collection.SoftRefValueHashMap;

import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

public class SharedTreeStMgr implements ISharedTreeStMgr, IMemoryOwner {

   protected IDbDriver fDbDriver;
   /**
    * Entries can become stale and are expunged by freeMemory; a missing entry is rebuilt by
    * getRSTree.
    */
   protected SoftRefValueHashMap<ORID, RSTreeRWLock<?, ?>> fCachedTrees = new SoftRefValueHashMap<ORID, RSTreeRWLock<?, ?>>();
   protected final ReentrantLock fLock = new ReentrantLock();

   public SharedTreeStMgr(IDbDriver pDbDriver) {
      fDbDriver = pDbDriver;
   }

   @Override
   public String getName() {
      return ISharedTreeStMgr.NAME;
   }

   public SharedTreeDbMgr createDbManager(IDatabase pDb) {
      return new SharedTreeDbMgr(this, pDb);
   }

   @Override
   public void onAfterStartDriver() {
      MemoryMgr.registerMemoryOwner(this);
   }

   @Override
   public void onBeforeCloseDriver() {
      MemoryMgr.unregisterMemoryOwner(this);
      clearCache();
   }

   @Override
   public <K, V> RSTreeRWLock<K, V> getRSTree(ORID pRecordTree, ITreeStorageConfig pStorageConfig) {
      fLock.lock();
      try {
         RSTreeRWLock<K, V> vRSTree = (RSTreeRWLock<K, V>) fCachedTrees.get(pRecordTree);
         // Created on the first request and cached, so later calls for the same rid return the
         // same instance and share its lock.
         if (vRSTree == null) {
            vRSTree = new RSTreeRWLock<K, V>(null, (Comparator<? super K>) pStorageConfig.getKeyComparator(), pStorageConfig.getBalancingLayout(), 20000);
            fCachedTrees.put(pRecordTree, vRSTree);
         }
         return vRSTree;
      } finally {
         fLock.unlock();
      }
   }

   public void clearCache() {
      fLock.lock();
      try {
         fCachedTrees.clear();
      } finally {
         fLock.unlock();
      }
   }

   /**
    * For a valid rid, reuses the record that owns the cached tree's provider so that all databases
    * see the same record, or loads the record on a cache miss; an invalid rid means no tree exists
    * yet, so one is created. The record is then unpinned and given the pointer as its value owner.
    */
   public synchronized <K, V> IRecordStruct<ValueTree<K, V>> getRecordTree(ValueRefSharedTreeMap pTreePointer, StructTree pStructTree, SharedTreeDbMgr pDbMgr, IDatabase pDb) {
      ORID vTreeRid = pTreePointer.getRefRid();
      ISubRecordStruct<ValueTree<?, ?>> vRecordTree;
      if (vTreeRid.isValid()) {
         fLock.lock();
         try {
            RSTreeRWLock<K, V> vRSTree = (RSTreeRWLock<K, V>) fCachedTrees.get(vTreeRid);
            if (vRSTree == null) {
               vRecordTree = (ISubRecordStruct) pDb.load(vTreeRid);
            } else {
               vRecordTree = (ISubRecordStruct) ((ValueTree<?, ?>) vRSTree.getProvider()).getOwnerRecord();
            }
         } finally {
            fLock.unlock();
         }
      } else {
         vRecordTree = pDbMgr.createTree(pStructTree);
      }
      vRecordTree.unpin();
      vRecordTree.setValueOwner(pTreePointer);
      return (IRecordStruct<ValueTree<K, V>>) (IRecordStruct) vRecordTree;
   }

   /**
    * Evicting a tree makes the next getRSTree for that rid build a new instance.
    */
   public void cleanupTree(ORID pRid) {
      fLock.lock();
      try {
         fCachedTrees.remove(pRid);
      } finally {
         fLock.unlock();
      }
   }

   public int countSharedTrees() {
      fLock.lock();
      try {
         return fCachedTrees.size();
      } finally {
         fLock.unlock();
      }
   }

   /**
    * Clean stale entries from the cached trees.
    * Each entry weights 50 (overhead estimation).
    * 
    * @see eu.velvevo.commons.mem.IMemoryOwner#freeMemory(int)
    */
   public long freeMemory(int pPriority) throws Exception {
      // Only priorities 1 and 10 do any work, and tryLock skips purging rather than waiting when
      // the cache is busy, returning 0; for example, 4 expunged entries report 4 × 50 = 200 bytes.
      if (pPriority == 1 || pPriority == 10) {
         if (fLock.tryLock()) {
            try {
               long vEstimatedFreedMemoryBytes = fCachedTrees.expungeStaleEntries() * 50;
               return vEstimatedFreedMemoryBytes;
            } finally {
               fLock.unlock();
            }
         }
      }
      return 0;
   }
}
