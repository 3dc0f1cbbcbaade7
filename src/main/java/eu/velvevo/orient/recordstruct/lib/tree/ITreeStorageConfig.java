/*
 * Declares the tree settings that a tree value reads: node capacities, cluster names for the tree,
 * rake and slot records, balancing layout, whether the size is stored, and the concurrency mode.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.lib.map.IDichotoMapStorageConfig;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

public interface ITreeStorageConfig extends IDichotoMapStorageConfig {
  boolean isSizeStored();

  ConcurrencyPolicy getConcurrencyPolicy();

  int getRakeCapacity();

  int getSlotCapacity();

  String getClusterTree();

  String getClusterRakes();

  String getClusterSlots();

  IBalancingLayout getBalancingLayout();

  /**
   * ValueTree.createMap picks the map implementation from this: a tree shared per owner record, a
   * read/write-locked tree, or a plain tree.
   */
  public enum ConcurrencyPolicy {
    Shared, ThreadSafe, None,
  }
}
