/*
 * Mutable holder for tree settings that implements the config interface read by ValueTree and
 * StructTree. Every setter stores one field and returns this, cast to the caller's subtype, so a
 * subclass can chain calls without casts. Defaults are: size stored, thread-safe concurrency, and
 * capacities of 64 for rakes and slots; every other field stays null until it is set.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

import java.util.Comparator;

public class TreeStorageConfig implements ITreeStorageConfig {
  /**
   * When false, ValueTree writes -1 as the size and keeps the in-memory size at -1.
   */
  protected boolean fSizeStored = true;
  /**
   * With ThreadSafe, ValueTree builds a new RSTreeRWLock for each value rather than using a shared
   * or an unlocked tree.
   */
  protected ConcurrencyPolicy fConcurrencyPolicy = ConcurrencyPolicy.ThreadSafe;
  /**
   * ValueTree.getDefaultRakeCapacity returns this value to the tree.
   */
  protected int fRakeCapacity = 64;
  /**
   * ValueTree.getDefaultSlotCapacity returns this value to the tree.
   */
  protected int fSlotCapacity = 64;
  protected IStructList<?> fKeysStruct;
  protected IStructList<?> fValuesStruct;
  protected String fClusterTree;
  protected String fClusterRakes;
  protected String fClusterSlots;
  /**
   * Cast to the key type and passed unchanged to the tree constructors in ValueTree.createMap.
   */
  protected Comparator<?> fKeyComparator;
  protected IBalancingLayout fBalancingLayout;

  @Override
  public boolean isSizeStored() {
    return fSizeStored;
  }

  public boolean isAverageCapacityStored() {
    // Always false here, whatever else is configured.
    return false;
  }

  @Override
  public ConcurrencyPolicy getConcurrencyPolicy() {
    return fConcurrencyPolicy;
  }

  @Override
  public int getRakeCapacity() {
    return fRakeCapacity;
  }

  @Override
  public int getSlotCapacity() {
    return fSlotCapacity;
  }

  @Override
  public IStructList<?> getKeysStruct() {
    return fKeysStruct;
  }

  @Override
  public IStructList<?> getValuesStruct() {
    return fValuesStruct;
  }

  @Override
  public String getClusterTree() {
    return fClusterTree;
  }

  @Override
  public String getClusterRakes() {
    return fClusterRakes;
  }

  @Override
  public String getClusterSlots() {
    return fClusterSlots;
  }

  @Override
  public Comparator<?> getKeyComparator() {
    return fKeyComparator;
  }

  @Override
  public IBalancingLayout getBalancingLayout() {
    return fBalancingLayout;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setSizeStored(boolean pSizeStored) {
    fSizeStored = pSizeStored;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setConcurrencyPolicy(ConcurrencyPolicy pConcurrencyPolicy) {
    fConcurrencyPolicy = pConcurrencyPolicy;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setRakeCapacity(int pRakeCapacity) {
    fRakeCapacity = pRakeCapacity;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setSlotCapacity(int pSlotCapacity) {
    fSlotCapacity = pSlotCapacity;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setKeysStruct(IStructList<?> pKeysStruct) {
    fKeysStruct = pKeysStruct;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setValuesStruct(IStructList<?> pValuesStruct) {
    fValuesStruct = pValuesStruct;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setCluster(String pCluster) {
    fClusterTree = pCluster;
    fClusterRakes = pCluster;
    fClusterSlots = pCluster;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setClusterTree(String pClusterTree) {
    fClusterTree = pClusterTree;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setClusterRakes(String pClusterRakes) {
    fClusterRakes = pClusterRakes;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setClusterSlots(String pClusterSlots) {
    fClusterSlots = pClusterSlots;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setKeyComparator(Comparator<?> pKeyComparator) {
    fKeyComparator = pKeyComparator;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  public <RET extends TreeStorageConfig> RET setBalancingLayout(IBalancingLayout pBalancingLayout) {
    fBalancingLayout = pBalancingLayout;
    return (RET) this;
  }

}
