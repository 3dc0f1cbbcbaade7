/*
 * Declares per-database access to shared trees: one call returns a map view over the tree a
 * reference value points to, the other returns the pending transactional overlay that collects
 * that tree's changes before commit.
 */
package eu.velvevo.orient.manager.sharedtree;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;

public interface ISharedTreeDbMgr extends IDbManager {
   public <K, V> SharedTreeMap<K, V> getTreeMap(ValueRefSharedTreeMap pTreePointer, StructTree pStructTree);

   public <K, V> SharedTreeMapInTrans<K, V> getTreeMapInTrans(ValueRefSharedTreeMap pTreePointer, IRecordStruct<ValueTree<K, V>> pTree);
}
