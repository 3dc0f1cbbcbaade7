/*
 * Presents a shared tree to one user as a sorted map whose changes stay in an overlay until
 * saveTree. Inside a transaction, saveTree switches the underlying map to the per-tree pending
 * overlay from SharedTreeDbMgr and pushes changes there for the commit to write later. Outside a
 * transaction, it pushes straight into the record's tree and saves the record.
 */
package eu.velvevo.orient.manager.sharedtree;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.utils.collection.OverlaySortedMap;

import java.util.SortedMap;

public class SharedTreeMap<K, V> extends OverlaySortedMap<K, V> {
   protected ValueRefSharedTreeMap<K, V> fValueRefSharedTreeMap;
   protected IRecordStruct<ValueTree<K, V>> fRecordTree;

   public SharedTreeMap(SortedMap<K, V> pWrappedMap, ValueRefSharedTreeMap<K, V> pOwnerTree, IRecordStruct<ValueTree<K, V>> pTree) {
      super(pWrappedMap, true);
      fValueRefSharedTreeMap = pOwnerTree;
      fRecordTree = pTree;
   }

   @Override
   public SortedMap<K, V> getWrappedMap() {
      // A null wrapped map means the record's live tree object; a non-null map is the
      // transactional overlay set by saveTree or passed at construction.
      if (fWrappedMap != null) {
         return fWrappedMap;
      }
      SortedMap<K, V> vSortedMap = fRecordTree.getValue().getPojo();
      return vSortedMap;

   }

   @Override
   protected void startUpdates() {
      // Simulate startUpdate of the sub recordTree
      if (fLastModifFlag == null) {
         // The owning reference is marked dirty only on the first change, while no modification
         // flag is recorded yet.
         fValueRefSharedTreeMap.onSubRecordDirty();
      }
      super.startUpdates();
   }

   public void saveTree() {
      IDatabase vDb = fRecordTree.getDb();
      // In transaction ?
      if (vDb.isInTransaction()) {
         // Force subMap type
         setWrappedMap(fValueRefSharedTreeMap.getSharedTreeDbMgr().getTreeMapInTrans(fValueRefSharedTreeMap, fRecordTree));
         // Transfer all updates to the pending sub tree Map
         pushUpdates();
      } else {
         // No Transaction, push update in the tree and save changes
         setWrappedMap(null);
         pushUpdates();
         fRecordTree.save();
      }
   }

   /**
    * Deletes the record and discards pending updates; both fields are then nulled, so this view
    * must not be used afterwards.
    */
   public void deleteTree() {
      IDatabase vDb = fRecordTree.getDb();
      vDb.delete(fRecordTree);
      // Force a reload of sub tree
      resetUpdates();
      setWrappedMap(null);

      fRecordTree = null;
      fValueRefSharedTreeMap = null;
   }

   public IRecordStruct<ValueTree<K, V>> getRecordTree() {
      return fRecordTree;
   }

}
