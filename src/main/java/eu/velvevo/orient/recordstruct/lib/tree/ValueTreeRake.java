/*
 * Intermediate B-tree node that keeps a list of keys and, at the same offsets, a list of record
 * ids of child nodes, each child being a separate sub-record loaded only when needed. Every shown
 * change to the entries (remove, addChild, inserts, merges, rebalancing) updates both lists at the
 * same offset, so key i and child id i always describe the same child. checkTreeIntegrity expects
 * key i to be the first key of child i, and all keys of child i to be below key i+1. New children
 * created here are given a null key at their offset. When the rake's record is removed, onPersist
 * deletes the child records, and accept walks the children by loading them.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.List;

/**
 * Represents a Tree node used to define intermediate nodes that inserts keys and subnodes
 */
public class ValueTreeRake<K, V> extends ValueTreeNode<ValueTreeRake<K, V>, K, V> implements ITreeRakeProvider<K, V>, ICheckValueAdapter {

  /**
   * Child record ids, parallel to fKeys: entry i is the node whose keys start at fKeys entry i.
   */
  protected ValueListRID fSubNodes;

  /**
   * Fresh rake: the super constructor has already registered the owner record as a dirty node.
   * Both lists are sized by the tree's default rake capacity. The keys list is created with this
   * rake as owner, while the id list is owned by pOwner.
   */
  public ValueTreeRake(ValueTree<K, V> pTree, IValueOwnerAware pOwner) {
    super(pTree, pOwner);
    int vCapacity = pTree.getDefaultRakeCapacity();
    fKeys = (IValueList<K>) pTree.getTreeStorageConfig().getKeysStruct().newValue(vCapacity, this);
    fSubNodes = new ValueListRID(vCapacity, pOwner);
  }

  /**
   * Reading constructor: the keys and then the child ids are read in the same order that
   * writeValue writes them, with this rake pushed as the reader's owner until both are read. fTree
   * stays unset until initNode is called.
   */
  @SuppressWarnings("unchecked")
  public ValueTreeRake(StructReader pReader, IValueOwnerAware pOwner) {
    super(pOwner, false);

    pReader.pushOwner(this);

    fKeys = (IValueList<K>) pReader.getAsValue();
    fSubNodes = (ValueListRID) pReader.getAsValue();

    pReader.popOwner();
  }

  /**
   * Only ICheckValueAdapter is answered by the rake itself, which lets a CheckDb run reach
   * checkValue; any other interface goes to the superclass.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ICheckValueAdapter.class) {
      return (I) this;
    } else {
      return super.getAdapted(pInterface);
    }
  }

  /**
   * @see eu.velvevo.orient.recordstruct.IValue#getStruct()
   */
  @Override
  public IStruct getStruct() {
    return TypesBase.TREE_RAKE;
  }

  @Override
  public boolean isRake() {
    return true;
  }

  /**
   * Removes the key and the child id at one offset so the lists stay aligned; the child record
   * itself is left in place.
   */
  @Override
  public void remove(int pOffset) {
    fKeys.remove(pOffset);
    fSubNodes.remove(pOffset);
  }

  /**
   * Share of the rake capacity in use, e.g. 16 keys with capacity 64 gives 0.25.
   */
  @Override
  public float getFillRate() {
    return (float) fKeys.size() / fTree.getDefaultRakeCapacity();
  }

  /**
   * Full merge: prepends every entry of the left sibling. It returns false and moves nothing when
   * the combined size would reach the capacity, e.g. 40 + 24 with capacity 64. The sibling's own
   * lists are not emptied here.
   */
  @Override
  public boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNodeToKill) {
    @SuppressWarnings("unchecked")
    ValueTreeRake<K, V> vOther = (ValueTreeRake<K, V>) pLeftNodeToKill;
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultRakeCapacity())
      return false;

    fKeys.addAll(0, vOther.fKeys);
    fSubNodes.addAll(0, vOther.fSubNodes);
    return true;
  }

  /**
   * Same as the left merge but appends the right sibling's entries after this rake's own.
   */
  @Override
  public boolean adoptAllEntriesFromRight(ITreeNodeProvider<K, V> pRightNodeToKill) {
    @SuppressWarnings("unchecked")
    ValueTreeRake<K, V> vOther = (ValueTreeRake<K, V>) pRightNodeToKill;
    if (fKeys.size() + vOther.getSize() >= fTree.getDefaultRakeCapacity())
      return false;

    fKeys.addAll(vOther.fKeys);
    fSubNodes.addAll(vOther.fSubNodes);
    return true;
  }

  /**
   * Rebalancing: moves the last entries of the left sibling to the front of this rake, aiming for
   * capacity * pTargetFillRate keys here but keeping at least one in the sibling. Example:
   * capacity 64 and rate 0.5 give target 32; with 20 keys here and 15 there, min(12, 14) = 12 move
   * and 3 remain. Clearing the subList views removes the moved entries from the sibling. A result
   * of 0 or less means nothing moved.
   */
  @Override
  public int adoptEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNode, float pTargetFillRate) {
    @SuppressWarnings("unchecked")
    ValueTreeRake<K, V> vOther = (ValueTreeRake<K, V>) pLeftNode;
    int vTargetSize = (int) ((float) fTree.getDefaultRakeCapacity() * pTargetFillRate);
    int vOtherSize = vOther.getSize();
    int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // At least one key remain in the other node
    if (vRecordsToMove > 0) {
      List<K> vOtherKeys = vOther.fKeys.subList(vOtherSize - vRecordsToMove, vOtherSize);
      List<ORID> vOtherSubNodes = vOther.fSubNodes.subList(vOtherSize - vRecordsToMove, vOtherSize);
      fKeys.addAll(0, vOtherKeys);
      fSubNodes.addAll(0, vOtherSubNodes);
      vOtherKeys.clear();
      vOtherSubNodes.clear();
    }
    return vRecordsToMove;
  }

  /**
   * Mirror of adoptEntriesFromLeft: the first entries of the right sibling are appended here, and
   * the same target and keep-one rule sets the count.
   */
  @Override
  public int adoptEntriesFromRight(ITreeNodeProvider<K, V> pRightNode, float pTargetFillRate) {
    @SuppressWarnings("unchecked")
    ValueTreeRake<K, V> vOther = (ValueTreeRake<K, V>) pRightNode;
    int vTargetSize = (int) ((float) fTree.getDefaultRakeCapacity() * pTargetFillRate);
    int vOtherSize = vOther.getSize();
    int vRecordsToMove = Math.min(vTargetSize - fKeys.size(), vOtherSize - 1); // At least one key remain in the other node
    if (vRecordsToMove > 0) {
      List<K> vOtherKeys = vOther.fKeys.subList(0, vRecordsToMove);
      List<ORID> vOtherSubNodes = vOther.fSubNodes.subList(0, vRecordsToMove);
      fKeys.addAll(vOtherKeys);
      fSubNodes.addAll(vOtherSubNodes);
      vOtherKeys.clear();
      vOtherSubNodes.clear();
    }
    return vRecordsToMove;
  }

  /**
   * Loads the child record by id and binds it to this tree, since a node read from storage has no
   * tree until initNode.
   */
  @Override
  public ITreeNodeProvider<K, V> loadNode(int pOffset) {
    ORID vId = fSubNodes.get(pOffset);
    ValueTreeNode<?, K, V> vNode = (ValueTreeNode<?, K, V>) getDb().loadValue(vId);
    vNode.initNode(fTree);
    return vNode;
  }

  /**
   * Returns null when the rake is already full. The new rake lives in its own sub-record in the
   * rakes cluster. The record's identity is read for fSubNodes only after enforceRid. The key at
   * the new offset is null.
   */
  @Override
  public ITreeRakeProvider<K, V> insertNewRake(int pOffset) {
    if (fKeys.size() >= fTree.getDefaultRakeCapacity())
      return null;

    // Create a new rake to insert
    IDatabase vDb = getDb();
    IRecordStruct<IValue<?>> vRec = vDb.newSubRecord(fTree.getTreeStorageConfig().getClusterRakes());
    ValueTreeRake<K, V> vNewRake = new ValueTreeRake<>(fTree, vRec);
    vNewRake.initNode(fTree);
    vRec.setValue(vNewRake);
    vDb.enforceRid(vRec);

    // Insert rake
    fKeys.add(pOffset, null);
    fSubNodes.add(pOffset, vRec.getIdentity());
    return vNewRake;
  }

  /**
   * Same as insertNewRake, but creates a leaf slot in the slots cluster.
   */
  @Override
  public ITreeSlotProvider<K, V> insertNewSlot(int pOffset) {
    if (fKeys.size() >= fTree.getDefaultRakeCapacity())
      return null;

    // Create a new slot to insert
    IDatabase vDb = getDb();
    IRecordStruct<IValue<?>> vRec = vDb.newSubRecord(fTree.getTreeStorageConfig().getClusterSlots());
    ValueTreeSlotKV<K, V> vNewSlot = new ValueTreeSlotKV<>(fTree, vRec);
    vNewSlot.initNode(fTree);
    vRec.setValue(vNewSlot);
    vDb.enforceRid(vRec);

    // Insert slot
    fKeys.add(pOffset, null);
    fSubNodes.add(pOffset, vRec.getIdentity());
    return vNewSlot;
  }

  @Override
  public boolean updateKey(int pOffset, K pKey) {
    fKeys.set(pOffset, pKey);
    return true;
  }

  @Override
  public void deleteNode() {
    super.deleteNode();
  }

  /**
   * Clears the dirty flag, then passes the event to the keys only. When this rake's record is
   * being removed, each child record that still loads is deleted as well.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue || fDirty) {
      if (fDirty)
        fDirty = false;
      if (pRemovedValue) {
        fKeys.onPersist(pStep, pRecord, true);
        for (ORID vRid : fSubNodes) {
          @SuppressWarnings("unchecked")
          IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) getDb().load(vRid);
          if (vRec != null) {
            vRec.delete();
          }
        }
      } else {
        fKeys.onPersist(pStep, pRecord, false);
      }
    }
  }

  /**
   * Visits this rake, then its keys, its child id list and each child node loaded and bound to the
   * tree, stopping as soon as any of them returns stopVisiting. Children are only visited when
   * visitValue returns gotoNext.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      // Visit keys
      if (fKeys.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;

      // Visit subnodes RID
      if (fSubNodes.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
      // Visit subnodes records
      for (ORID vRid : fSubNodes) {
        ValueTreeNode<?, K, V> vNode = (ValueTreeNode<?, K, V>) getDb().loadValue(vRid);
        vNode.initNode(fTree);
        if (vNode.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Field order must match the reading constructor: keys first, then child ids.
    pWriter.startValue(this.getStruct(), 2097151);
    pWriter.addAsValueOrNull(fKeys);
    pWriter.addAsValueOrNull(fSubNodes);
    pWriter.endValue(this.getStruct());
  }

  /**
   * Records each valid child id as a sub-record used by this rake's record; pValue is not read.
   */
  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    IRecordStruct<IValue<?>> vRec = getOwnerRecord();
    // Ajout des uses de sous enregs
    for (ORID vSubRid : fSubNodes) {
      if (vSubRid.isValid()) {
        pCheckProcess.addSubRecordUse(vSubRid, vRec);
      }
    }
  }

  /**
   * Inserts a key and an existing node's record id together at one offset.
   */
  public void addChild(int pOffset, K pKey, ITreeNodeProvider<K, V> pNode) {
    fKeys.add(pOffset, pKey);
    fSubNodes.add(pOffset, ((ValueTreeNode<?, K, V>) pNode).getOwnerRecord().getIdentity());
  }

  public ValueListRID xGetSubNodes() {
    return this.fSubNodes;
  }

  /**
   * After checking its own keys, checks child i between key i and key i+1, and the last child
   * between its key and the parent's pNextKey. Example: keys 10, 20, 30 check child 0 in [10, 20),
   * child 1 in [20, 30) and child 2 from 30 up to pNextKey. Each child is loaded from the database
   * in turn.
   */
  @Override
  public void checkTreeIntegrity(K pFirstKey, K pNextKey, StringBuilder pResults) {
    super.checkTreeIntegrity(pFirstKey, pNextKey, pResults);

    int vSize = fKeys.size();
    if (vSize == 0) {
      return;
    }

    ValueTreeNode<?, K, V> vNode = (ValueTreeNode<?, K, V>) loadNode(0);
    K vKey = getKey(0);

    for (int i = 1; i < vSize; i++) {
      K vNextKey = getKey(i);

      vNode.checkTreeIntegrity(vKey, vNextKey, pResults);

      vNode = (ValueTreeNode<?, K, V>) loadNode(i);
      vKey = vNextKey;
    }

    vNode.checkTreeIntegrity(vKey, pNextKey, pResults);
  }
}
