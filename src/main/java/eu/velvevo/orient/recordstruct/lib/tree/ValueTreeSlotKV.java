/*
 * Leaf B-tree node holding key and value pairs in two parallel lists, offset i of each forming one
 * pair. Both lists take their types from the tree storage config and their size from the tree's
 * default slot capacity. insert refuses when the slot is full, while the merge and rebalancing
 * methods move pairs between sibling slots. Values are kept inside the slot itself, so persisting
 * and visiting only involve the two lists.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.List;

/**
 * Represents a Tree node used to define leaf nodes that binds key and value pairs
 * 
 * @param <K> The type of the key the slot manages
 * @param <V> The type of the value the slot manages
 */
public class ValueTreeSlotKV<K, V> extends ValueTreeNode<ValueTreeSlotKV<K, V>, K, V> implements ITreeSlotProvider<K, V> {

  /**
   * Values parallel to fKeys: entry i belongs to key i.
   */
  protected IValueList<V> fValues;

  /**
   * The super constructor has already registered the owner record as dirty; both lists are created
   * with this slot as owner.
   */
  public ValueTreeSlotKV(ValueTree<K, V> pTree, IValueOwnerAware pOwner) {
    super(pTree, pOwner);
    int vCapacity = pTree.getDefaultSlotCapacity();
    fKeys = (IValueList<K>) pTree.getTreeStorageConfig().getKeysStruct().newValue(vCapacity, this);
    fValues = (IValueList<V>) pTree.getTreeStorageConfig().getValuesStruct().newValue(vCapacity, this);
  }

  /**
   * Reads keys then values, matching the order in writeValue; fTree stays unset until initNode.
   */
  @SuppressWarnings("unchecked")
  public ValueTreeSlotKV(StructReader pReader, IValueOwnerAware pOwner) {
    super(pOwner, false);

    pReader.pushOwner(this);

    fKeys = (IValueList<K>) pReader.getAsValue();
    fValues = (IValueList<V>) pReader.getAsValue();

    pReader.popOwner();
  }

  /**
   * @see eu.velvevo.orient.recordstruct.IValue#getStruct()
   */
  @Override
  public IStruct getStruct() {
    return TypesBase.TREE_SLOT_KV;
  }

  @Override
  public boolean isRake() {
    return false;
  }

  /**
   * Removes a whole pair so keys and values stay aligned.
   */
  @Override
  public void remove(int pOffset) {
    fKeys.remove(pOffset);
    fValues.remove(pOffset);
  }

  /**
   * E.g. 48 keys with slot capacity 64 gives 0.75.
   */
  @Override
  public float getFillRate() {
    return (float) fKeys.size() / fTree.getDefaultSlotCapacity();
  }

  /**
   * Full merge of the left sibling's pairs in front of this slot's own. It returns false when the
   * combined size would reach the capacity, e.g. 50 + 14 with capacity 64. The sibling's lists are
   * not emptied here.
   */
  @Override
  public boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNodeToKill) {
    @SuppressWarnings("unchecked")
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pLeftNodeToKill;
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultSlotCapacity())
      return false;

    fKeys.addAll(0, vOther.fKeys);
    fValues.addAll(0, vOther.fValues);
    return true;
  }

  @Override
  public boolean adoptAllEntriesFromRight(ITreeNodeProvider<K, V> pRightNodeToKill) {
    @SuppressWarnings("unchecked")
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pRightNodeToKill;
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultSlotCapacity())
      return false;

    fKeys.addAll(vOther.fKeys);
    fValues.addAll(vOther.fValues);
    return true;
  }

  /**
   * Moves the sibling's last pairs to the front here, up to capacity * pTargetFillRate, keeping
   * one pair in the sibling. Example: capacity 100, rate 0.6 give target 60; with 55 here and 30
   * there, min(5, 29) = 5 move. Clearing the views removes them from the sibling.
   */
  @Override
  public int adoptEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNode, float pTargetFillRate) {
    @SuppressWarnings("unchecked")
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pLeftNode;
    int vTargetSize = (int) ((float) fTree.getDefaultSlotCapacity() * pTargetFillRate);
    int vOtherSize = vOther.getSize();
    int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // At least one key remain in the other node
    if (vRecordsToMove > 0) {
      List<K> vOtherKeys = vOther.fKeys.subList(vOtherSize - vRecordsToMove, vOtherSize);
      List<V> vOtherValues = vOther.fValues.subList(vOtherSize - vRecordsToMove, vOtherSize);
      fKeys.addAll(0, vOtherKeys);
      fValues.addAll(0, vOtherValues);
      vOtherKeys.clear();
      vOtherValues.clear();
    }
    return vRecordsToMove;
  }

  /**
   * Mirror of the left case: the right sibling's first pairs are appended here.
   */
  @Override
  public int adoptEntriesFromRight(ITreeNodeProvider<K, V> pRightNode, float pTargetFillRate) {
    @SuppressWarnings("unchecked")
    ValueTreeSlotKV<K, V> vOther = (ValueTreeSlotKV<K, V>) pRightNode;
    int vTargetSize = (int) ((float) fTree.getDefaultSlotCapacity() * pTargetFillRate);
    int vOtherSize = vOther.getSize();
    int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // At least one key remain in the other node
    if (vRecordsToMove > 0) {
      List<K> vOtherKeys = vOther.fKeys.subList(0, vRecordsToMove);
      List<V> vOtherSubNodes = vOther.fValues.subList(0, vRecordsToMove);
      fKeys.addAll(vOtherKeys);
      fValues.addAll(vOtherSubNodes);
      vOtherKeys.clear();
      vOtherSubNodes.clear();
    }
    return vRecordsToMove;
  }

  /**
   * Locks the values list for a read only when the tree expects concurrent readers and the list
   * does not handle them itself, as getKey does for keys.
   */
  @Override
  public V getValue(int pOffset) {
    if (fTree.fConcurrReadAccesAware && !fValues.isConcurrentReadAccessAware()) {
      // Because of thread safety we must synchronize the values when reading if they are not concurrent access aware
      synchronized (fValues) {
        return fValues.get(pOffset);
      }
    } else {
      return fValues.get(pOffset);
    }
  }

  /**
   * Returns false and leaves the slot unchanged when it is full.
   */
  @Override
  public boolean insert(int pOffset, K pKey, V pValue) {
    if (fKeys.size() >= fTree.getDefaultSlotCapacity())
      return false;
    fKeys.add(pOffset, pKey);
    fValues.add(pOffset, pValue);
    return true;
  }

  /**
   * Overwrites the pair at an existing offset; size never changes, so no capacity check is needed.
   */
  @Override
  public boolean replace(int pOffset, K pKey, V pValue) {
    fKeys.set(pOffset, pKey);
    fValues.set(pOffset, pValue);
    return true;
  }

  /**
   * The superclass queues the record for deletion and clears the keys; the values are cleared too.
   */
  @Override
  public void deleteNode() {
    super.deleteNode();
    fValues.clear();
  }

  /**
   * Clears the dirty flag, then forwards the event and the removal flag to both lists.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue || fDirty) {
      if (fDirty)
        fDirty = false;
      fKeys.onPersist(pStep, pRecord, pRemovedValue);
      fValues.onPersist(pStep, pRecord, pRemovedValue);
    }
  }

  /**
   * Visits the slot, then its keys, then its values, stopping on the first stopVisiting.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      // Visit keys
      if (fKeys.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;

      // Visit values
      if (fValues.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /**
   * Field order must match the reading constructor: keys first, then values.
   */
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(this.getStruct(), 2097151);
    pWriter.addAsValueOrNull(fKeys);
    pWriter.addAsValueOrNull(fValues);
    pWriter.endValue(this.getStruct());
  }
}
