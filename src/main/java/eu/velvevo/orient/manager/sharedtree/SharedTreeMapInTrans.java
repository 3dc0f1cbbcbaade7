/*
 * Collects one transaction's changes to a shared tree, layered directly on the record's live tree
 * map. SharedTreeDbMgr keeps a single instance per tree, and user views push into it through
 * saveTree. commit then pushes the collected changes into the tree and saves the record while
 * SharedTreeDbMgr holds the tree's exclusive lock.
 */
package eu.velvevo.orient.manager.sharedtree;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.utils.ConcurrentUpdate;
import eu.velvevo.orient.utils.collection.IModificationFlag;
import eu.velvevo.orient.utils.collection.OverlaySortedMap;

import java.util.SortedMap;

public class SharedTreeMapInTrans<K, V> extends OverlaySortedMap<K, V> {
   protected ValueRefSharedTreeMap fTreePointer;
   protected IRecordStruct<ValueTree<K, V>> fRecordTree;

   public SharedTreeMapInTrans(ValueRefSharedTreeMap pTreePointer, IRecordStruct<ValueTree<K, V>> pRecordTree) {
      super(true);
      fRecordTree = pRecordTree;
      fTreePointer = pTreePointer;
   }

   @Override
   public SortedMap<K, V> getWrappedMap() {
      SortedMap<K, V> vSortedMap = fRecordTree.getValue().getPojo();
      return vSortedMap;
   }

   public IRecordStruct<ValueTree<K, V>> getRecordTree() {
      return fRecordTree;
   }

   @Override
   public void setWrappedMap(SortedMap<K, V> pWrappedMap) {
      // The wrapped map is always derived from the record, so replacing it is refused.
      throw new ScException("Should never be called !");
   }

   public void commit() {
      pushUpdates();
      fRecordTree.save();
   }

   /**
    * Surcharge la méthode checkConcurrentUpdates.
    * 
    * @see eu.velvevo.orient.utils.collection.OverlaySortedMap#checkConcurrentUpdates()
    */
   @Override
   public void checkConcurrentUpdates() {
      if (!fCheckConcurrentUpdates) {
         return;
      }
      // En cas d'update de ValueRefSharedTreeMap
      if (fLastModifFlag == null) {
         return;
      }
      // En cas d'update de SubRecordTree
      if (!fLastModifFlag.equals(((IModificationFlag) getWrappedMap()).getModificationFlag())) {
         throw new ConcurrentUpdate("Concurrent update occured in shared tree : " + fRecordTree.getIdentity());
      }
   }
}
