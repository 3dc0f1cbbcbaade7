/*
 * Declares tree-related struct constants with ids 64 to 72 and, in initInterdependentStructs,
 * attaches storage configs to three of the trees. No field initializer here touches TypesBase, so
 * this class finishes initializing on its own. The configs need TypesBase list structs, so they
 * are set only when TypesBase's static block calls that method.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.manager.blob.impl.StructBlobIndexKeys;
import eu.velvevo.orient.manager.blob.impl.StructBlobIndexValues;
import eu.velvevo.orient.manager.sharedtree.StructRefSharedTreeMap;
import eu.velvevo.orient.recordstruct.lib.base.StructList;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeRake;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeSlotKV;
import eu.velvevo.orient.recordstruct.lib.tree.TreeStorageConfig;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

public abstract class TypesTree {

  public static final StructTreeRake TREE_RAKE = new StructTreeRake(64);

  public static final StructTreeSlotKV TREE_SLOT_KV = new StructTreeSlotKV(65);

  public static final StructTree TREE_SCHEDULER = new StructTree(66, "treeScheduler");

  public static final StructTree TREE_BLOBS = new StructTree(67, "treeBlobs");

  public static final StructBlobIndexKeys TREE_BLOBS_KEYS = new StructBlobIndexKeys(68);

  public static final StructBlobIndexValues TREE_BLOBS_VALUES = new StructBlobIndexValues(69);

  public static final StructRefSharedTreeMap REF_SHAREDTREE = new StructRefSharedTreeMap(70);

  public static final StructTree TREE_REVLINKS = new StructTree(71, "treeRevLinks");

  /**
   * Serves as the values struct for both the scheduler and reverse-link trees, with its
   * move-entries check set to noCheck.
   */
  public static final StructList LIST_FORTREE = new StructList(72, "listForTree").setMoveEntriesCheck(StructList.MoveEntriesCheck.noCheck);

  public static void initInterdependentStructs() {
    // Scheduler tree: cached long-list keys, size not stored, incremental-insert balancing,
    // 128-entry rakes and slots, thread-safe policy, cluster "index".
    TREE_SCHEDULER.setTreeConfig(new TreeStorageConfig()
        .setKeysStruct(TypesBase.LIST_LONG_CACHED)
        .setValuesStruct(LIST_FORTREE)
        .setSizeStored(false)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_INCREMENTAL_INSERT)
        .setRakeCapacity(128)
        .setSlotCapacity(128)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.ThreadSafe)
        .setCluster("index"));
    // The reverse-link tree differs from the scheduler tree by RID-list keys, a stored size,
    // random-insert balancing, capacities of 256, the Shared policy and no cluster set.
    TREE_REVLINKS.setTreeConfig(new TreeStorageConfig()
        .setKeysStruct(TypesBase.LIST_RID)
        .setValuesStruct(LIST_FORTREE)
        .setSizeStored(true)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT)
        .setRakeCapacity(256)
        .setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared));
    // The blob tree uses the dedicated key and value structs declared above instead of list
    // structs.
    TREE_BLOBS.setTreeConfig(new TreeStorageConfig()
        .setKeysStruct(TREE_BLOBS_KEYS)
        .setValuesStruct(TREE_BLOBS_VALUES)
        .setSizeStored(false)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT)
        .setRakeCapacity(256)
        .setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.ThreadSafe)
        .setCluster("index"));
  }
}
