/*
 * Implements a leaf node holding ordered key/value entries in an ITreeSlotProvider, searched by
 * binary search with the tree comparator. Inserting or replacing at offset 0 pushes the new first
 * key to the parent rake, and removals notify the balancing layout. Moving to neighbouring leaves
 * is delegated to the parent rake.
 */
package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

public class RSTreeSlot<K, V> extends RSTreeNode<K, V> {

  public RSTreeSlot(RSTree<K, V> pTree, ITreeSlotProvider<K, V> pProvider) {
    super(pTree, pProvider);
  }
  
  public RSTreeSlot(RSTreeRake<K, V> pParent, int pOffset, ITreeSlotProvider<K, V> pProvider) {
    super(pParent, pOffset, pProvider);
  }

  @Override
  public boolean isRake() {
    return false;
  }

  @Override
  public ITreeSlotProvider<K, V> getProvider() {
    return (ITreeSlotProvider<K, V>) fProvider;
  }
  
  public int getSize() {
    return fProvider.getSize();
  }

  /**
   * Returns null when the key is absent, which cannot be told apart from a stored null value.
   */
  public V get(Object pKey) {
    ITreeSlotProvider<K, V> vProvider = getProvider();
    for(int vLow = 0, vHigh = vProvider.getSize() - 1; vLow <= vHigh;) {
      int vMid = (vLow + vHigh) >>> 1;
      K vMidKey = vProvider.getKey(vMid);
      int vCmp = fTree.fComparator.compare(vMidKey, (K) pKey);
      if(vCmp < 0) {
        vLow = vMid + 1;
      } else if(vCmp > 0) {
        vHigh = vMid - 1;
      } else {
        return vProvider.getValue(vMid);
      }
    }
    return null;
  }

  /**
   * A miss returns -(insertion point + 1): with keys [10,20] and pKey 15, vLow ends at 1 and the
   * result is -2.
   */
  public int indexOf(Object pKey) {
    ITreeSlotProvider<K, V> vProvider = getProvider();
    int vLow = 0;
    for(int vHigh = vProvider.getSize() - 1; vLow <= vHigh;) {
      int vMid = (vLow + vHigh) >>> 1;
      K vMidKey = vProvider.getKey(vMid);
      int vCmp = fTree.fComparator.compare(vMidKey, (K) pKey);
      if(vCmp < 0) {
        vLow = vMid + 1;
      } else if(vCmp > 0) {
        vHigh = vMid - 1;
      } else {
        return vMid;
      }
    }
    return -(vLow + 1);
  }

  @Override
  public RSTreeSlot<K, V> findFirstSlot() {
    return this;
  }

  @Override
  public RSTreeSlot<K, V> findLastSlot() {
    return this;
  }

  /**
   * A leaf ends the descent, so it returns itself whatever the key; get or indexOf then search its
   * entries.
   */
  @Override
  public RSTreeSlot<K, V> findSlot(Object pKey) {
    return this;
  }

  public RSTreeSlot<K, V> findRightSlot() {
    return fParent == null ? null : fParent.findRightSlot(fOffsetInParent);
  }

  public RSTreeSlot<K, V> findLeftSlot() {
    return fParent == null ? null : fParent.findLeftSlot(fOffsetInParent);
  }
  
  /**
   * Removing the only entry of a non-root leaf deletes the whole leaf, while a root leaf may
   * become empty.
   */
  public void removeEntry(int pOffset) {
    assert pOffset >= 0 && pOffset < getProvider().getSize();
    if(pOffset == 0 && fProvider.getSize() == 1 && fParent != null) {
      deleteNode();
    } else {
      fProvider.remove(pOffset);
      if(pOffset == 0 && fParent != null) {
        fParent.updateKey(fOffsetInParent, getKey(0));
      }
      fTree.fBalancingLayout.onRemovedEntry(this);
    }
  }
  
  /**
   * Removes from last to first so each offset stays valid; no parent key update or balancing
   * notification is made.
   */
  public void clearChildren() {
    for(int i = getSize() - 1; i >= 0; i--) {
      fProvider.remove(i);
    }
  }

  /**
   * When the provider refuses, false is returned and the parent key is left as it was.
   */
  public boolean insert(int pOffset, K pKey, V pValue) {
    assert pOffset >= 0 && pOffset <= getProvider().getSize();
    if(getProvider().insert(pOffset, pKey, pValue)) {
      if(pOffset == 0 && fParent != null) {
        fParent.updateKey(fOffsetInParent, pKey);
      }
      return true;
    } else {
      return false;
    }
  }

  public boolean replace(int pOffset, K pKey, V pValue) {
    assert pOffset >= 0 && pOffset < getProvider().getSize();
    if(getProvider().replace(pOffset, pKey, pValue)) {
      if(pOffset == 0 && fParent != null) {
        fParent.updateKey(fOffsetInParent, pKey);
      }
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public int countNodesInMemory() {
    return 1;
  }
  
  @Override
  public boolean isBranchDirty() {
    return fProvider.isDirty();
  }
  
  @Override
  public IRSTreeNodeVisitor.Result accept(IRSTreeNodeVisitor pVisitor, boolean pVisitOnlyInMemoryNodes) {
    return pVisitor.visitNode(this).returnResult();
  }



}
