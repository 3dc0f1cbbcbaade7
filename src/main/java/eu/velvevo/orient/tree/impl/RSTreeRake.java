/*
 * Implements an inner tree node whose keys and child records live in an ITreeRakeProvider, while
 * fChildren caches the matching node objects by offset and getNode loads them lazily through
 * createChildNode. Each change to the provider's child list (insert, adopting entries from a
 * sibling, removal) is mirrored in fChildren by shifting entries and calling setParent, so every
 * cached child's offset equals its array index; assertChildrenOffset checks this. A change of the
 * key at offset 0 is pushed to the parent with updateKey. Lookups descend by binary search down to
 * a slot, and sibling navigation climbs through fParent and fOffsetInParent.
 */
package eu.velvevo.orient.tree.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

public class RSTreeRake<K,V> extends RSTreeNode<K, V> {

  /**
   * Indexed by provider offset; a null entry means the child is not loaded yet or was dropped by
   * removeChildFromMemory, and the array may be longer than the provider size.
   */
  protected RSTreeNode<K, V>[] fChildren;
  
  public RSTreeRake(RSTree<K, V> pTree, ITreeRakeProvider<K, V> pProvider) {
    super(pTree, pProvider);
    setup();
  }
  
  public RSTreeRake(RSTree<K, V> pTree, ITreeRakeProvider<K, V> pProvider, RSTreeNode<K, V> pFirstChild) {
    super(pTree, pProvider);
    setup();
    // Only caches pFirstChild at offset 0; this constructor does not call setParent on it.
    fChildren[0] = pFirstChild;
  }

  /**
   * C'est le parent qui instancie un rake (ses enfants). C'est le parent qui connait l'offset.
   */
  public RSTreeRake(RSTreeRake<K, V> pParent, int pOffset, ITreeRakeProvider<K, V> pProvider) {
    super(pParent, pOffset, pProvider);
    setup();
  }
  
  protected void setup() {
    // Takes the larger of the tree default and the current provider size so every existing child
    // offset fits, e.g. default 16 with 20 children gives 20 cells.
    fChildren = new RSTreeNode[Math.max(fTree.fProvider.getDefaultRakeCapacity(),getProvider().getSize())];
  }

  @Override
  public ITreeRakeProvider<K, V> getProvider() {
    return (ITreeRakeProvider<K, V>) fProvider;
  }

  @Override
  public boolean isRake() {
    return true;
  }
  
  /**
   * Loads and caches the child on first access. On a thread-safe tree the check-and-create runs
   * under the same lock as removeChildFromMemory and the counting methods, so two callers cannot
   * create two objects for one offset.
   */
  public RSTreeNode<K, V> getNode(int pOffset) {
    if(fTree.isThreadSafe()) {
      synchronized (this) {
        assert pOffset < getProvider().getSize();
        RSTreeNode<K, V> vResult = fChildren[pOffset];
        if(vResult == null) {
          ITreeNodeProvider<K, V> vNode = getProvider().loadNode(pOffset);
          vResult = createChildNode(vNode, pOffset);
          fChildren[pOffset] = vResult;
        }
        return vResult;            
      }
    } else {
      assert pOffset < getProvider().getSize();
      RSTreeNode<K, V> vResult = fChildren[pOffset];
      if(vResult == null) {
        ITreeNodeProvider<K, V> vNode = getProvider().loadNode(pOffset);
        vResult = createChildNode(vNode, pOffset);
        fChildren[pOffset] = vResult;
      }
      return vResult;      
    }
  }
  
  /**
   * Returns null for an empty rake instead of calling getNode(0).
   */
  public RSTreeNode<K, V> getFirstNode() {
    int vSize = getProvider().getSize();
    return vSize > 0 ? getNode(0) : null;
  }
  
  public RSTreeNode<K, V> getLastNode() {
    int vSize = getProvider().getSize();
    return vSize > 0 ? getNode(vSize - 1) : null;
  }

  /**
   * The provider is changed first; if it returns null, fChildren is left untouched and null is
   * returned. The loop runs from the end so no cached child is overwritten: with size 3 and
   * pOffset 1 it moves 2 to 3, then 1 to 2, freeing cell 1 for the new rake.
   */
  public RSTreeRake<K, V> insertNewRake(int pOffset) {
    int vCurrentSize = getProvider().getSize();
    assert pOffset <= vCurrentSize;
    ITreeRakeProvider<K, V> vNewRake = getProvider().insertNewRake(pOffset);
    if(vNewRake == null) return null;
    ensureSize(vCurrentSize + 1);
    RSTreeNode<K, V> vNode;
    for(int i = vCurrentSize - 1, vFrom = pOffset; i >= vFrom; i--) {
      vNode = fChildren[i];
      fChildren[i + 1] = vNode;
      if(vNode != null) {
        vNode.setParent(this, i + 1);
      }
    }
    RSTreeRake<K, V> vRake = (RSTreeRake<K, V>) createChildNode(vNewRake, pOffset);
    fChildren[pOffset] = vRake;
    assert assertChildrenOffset();
    return vRake;
  }

  /**
   * Same shifting as insertNewRake, but the new child is a slot.
   */
  public RSTreeSlot<K, V> insertNewSlot(int pOffset) {
    assert assertChildrenOffset();
    int vCurrentSize = getProvider().getSize();
    assert pOffset <= vCurrentSize;
    ITreeSlotProvider<K, V> vNewSlot = getProvider().insertNewSlot(pOffset);
    if(vNewSlot == null) return null;
    ensureSize(vCurrentSize + 1);
    for(int i = vCurrentSize - 1, vFrom = pOffset; i >= vFrom; i--) {
      RSTreeNode<K, V> vNode = fChildren[i];
      fChildren[i + 1] = vNode;
      if(vNode != null) {
        vNode.setParent(this, i + 1);
      }
    }
    RSTreeSlot<K, V> vSlot = (RSTreeSlot<K, V>) createChildNode(vNewSlot, pOffset);
    fChildren[pOffset] = vSlot;
    assert assertChildrenOffset();    
    return vSlot;
  }

  @Override
  public int adoptEntriesFromRight(RSTreeNode<K, V> pRightNode, float pTargetFillRate) {
    // super moves the right node's first vMoved entries in the providers; this block mirrors that
    // in the caches. With this rake at 4 children and 2 moved, vNewSize is 6 and right[0..1] land
    // in cells 4..5.
    int vMoved = super.adoptEntriesFromRight(pRightNode, pTargetFillRate);
    if(vMoved > 0) { // On met à jour les enfants
      int vNewSize = getProvider().getSize();
      ensureSize(vNewSize);
      RSTreeRake<K, V> vRight = (RSTreeRake<K, V>) pRightNode;
      RSTreeNode<K, V>[] vRightChildren = vRight.fChildren;
      System.arraycopy(vRightChildren, 0, this.fChildren, vNewSize - vMoved, vMoved);
      for(int i = vNewSize - vMoved; i < vNewSize; i++) {
        RSTreeNode<K, V> vNode = fChildren[i];
        if(vNode != null) {
          vNode.setParent(this, i);
        }
      }
      int vRightNewSize = vRight.getProvider().getSize();
      // Shifts the right node's remaining children down by vMoved and re-parents them; the tail
      // loop then nulls the cells past the new size so no child stays cached twice.
      System.arraycopy(vRightChildren, vMoved, vRightChildren, 0, vRightNewSize);
      for(int i = 0; i < vRightNewSize; i++) {
        RSTreeNode<K, V> vNode = vRight.fChildren[i];
        if(vNode != null) {
          vNode.setParent(vRight, i);
        }
      }
      for(int i = vRightNewSize; i < vRightChildren.length; i++) {
        vRight.fChildren[i] = null;
      }
      assert vRight.assertChildrenOffset();      
    }
    assert assertChildrenOffset();        
    return vMoved;
  }

  @Override
  public int adoptEntriesFromLeft(RSTreeNode<K, V> pLeftNode, float pTargetFillRate) {
    // super moves the left node's last vMoved entries to the front of this rake. Own children are
    // shifted right first, then the left node's cells from vLeftNewSize are copied to the front.
    // Example: left 5 to 3, this 4 to 6, own [0..3] go to [2..5] and left [3..4] to [0..1].
    int vMoved = super.adoptEntriesFromLeft(pLeftNode, pTargetFillRate);
    if(vMoved > 0) { // On met à jour les enfants
      int vNewSize = getProvider().getSize();
      ensureSize(vNewSize);
      RSTreeRake<K, V> vLeft = (RSTreeRake<K, V>) pLeftNode;
      RSTreeNode<K, V>[] vLeftChildren = vLeft.fChildren;
      int vLeftNewSize = vLeft.getProvider().getSize();
      System.arraycopy(this.fChildren, 0, this.fChildren, vMoved, vNewSize - vMoved);
      System.arraycopy(vLeftChildren, vLeftNewSize, this.fChildren, 0, vMoved);
      // Every index changed, so all cached children get re-parented.
      for(int i = 0; i < vNewSize; i++) {
        RSTreeNode<K, V> vNode = fChildren[i];
        if(vNode != null) {
          vNode.setParent(this, i);
        }
      }
      for(int i = vLeftNewSize, vEnd = vLeftNewSize + vMoved; i < vEnd; i++) {
        vLeft.fChildren[i] = null;
      }
      assert vLeft.assertChildrenOffset();      
    }
    assert assertChildrenOffset();      
    return vMoved;
  }
  
  @Override
  public boolean adoptAllEntriesFromRight(RSTreeNode<K, V> pRightNodeToKill) {
    // Read before super, which changes the size; the merged children are appended from this old
    // size.
    int vOldSize = getProvider().getSize();
    if(super.adoptAllEntriesFromRight(pRightNodeToKill)) {
      int vNewSize = getProvider().getSize();
      ensureSize(vNewSize);
      RSTreeRake<K, V> vRight = (RSTreeRake<K, V>) pRightNodeToKill;
      RSTreeNode<K, V>[] vRightChildren = vRight.fChildren;
      System.arraycopy(vRightChildren, 0, this.fChildren, vOldSize, vNewSize - vOldSize);
      for(int i = vOldSize; i < vNewSize; i++) {
        RSTreeNode<K, V> vNode = fChildren[i];
        if(vNode != null) {
          vNode.setParent(this, i);
        }
      }
      assert assertChildrenOffset();        
      return true;
    } else {
      assert assertChildrenOffset();        
      return false;
    }    
  }
  
  @Override
  public boolean adoptAllEntriesFromLeft(RSTreeNode<K, V> pLeftNodeToKill) {
    // Read before super alters the left node, because it is the count of cells to shift right and
    // copy in.
    int vMoved = pLeftNodeToKill.getProvider().getSize();
    if(super.adoptAllEntriesFromLeft(pLeftNodeToKill)) {
      int vNewSize = getProvider().getSize();
      ensureSize(vNewSize);
      RSTreeRake<K, V> vLeft = (RSTreeRake<K, V>) pLeftNodeToKill;
      RSTreeNode<K, V>[] vLeftChildren = vLeft.fChildren;
      System.arraycopy(this.fChildren, 0, this.fChildren, vMoved, vNewSize - vMoved);
      System.arraycopy(vLeftChildren, 0, this.fChildren, 0, vMoved);
      for(int i = 0; i < vNewSize; i++) {
        RSTreeNode<K, V> vNode = fChildren[i];
        if(vNode != null) {
          vNode.setParent(this, i);
        }
      }
      assert assertChildrenOffset();        
      return true;
    } else {
      assert assertChildrenOffset();        
      return false;
    }
  }

  @Override
  public RSTreeSlot<K, V> findFirstSlot() {
    // Calls getNode(0) without checking the size, so the rake must not be empty.
    return getNode(0).findFirstSlot();
  }

  @Override
  public RSTreeSlot<K, V> findLastSlot() {
    return getNode(fProvider.getSize() - 1).findLastSlot();
  }

  @Override
  public RSTreeSlot<K, V> findSlot(Object pKey) {
    int vLast = -1;
    // Nous recherchons la dernière clef qui est inférieure à la clef pKey.
    for(int vLow = 0, vHigh = fProvider.getSize() - 1; vLow <= vHigh;) {
      int vMid = (vLow + vHigh) >>> 1;
      K vMidKey = getKey(vMid);
      int vCmp = fTree.fComparator.compare(vMidKey, (K) pKey);
      if(vCmp < 0) {
        vLast = vMid;
        vLow = vMid + 1;
      } else if(vCmp > 0) {
        vHigh = vMid - 1;
      } else { // on a trouvé une clef donc le slot avec cette clef est dans le node à cet emplacement. On interroge donc sa première valeur (l'ensemble des slots ayant la clef)
        return getNode(vMid).findFirstSlot();
      }
    }
    return (vLast>=0) ? getNode(vLast).findSlot(pKey) : null;
  }
  
  /**
   * Takes the next child's first slot, else climbs until some ancestor has a child to the right;
   * null at the right edge of the tree.
   */
  public RSTreeSlot<K, V> findRightSlot(int pFrom) {
    if(pFrom < getProvider().getSize() - 1) {
      return getNode(pFrom + 1).findFirstSlot();
    } else {
      return fParent != null ? fParent.findRightSlot(fOffsetInParent) : null;
    }
  }

  public RSTreeSlot<K, V> findLeftSlot(int pFrom) {
    if(pFrom > 0) {
      return getNode(pFrom - 1).findLastSlot();
    } else {
      return fParent != null ? fParent.findLeftSlot(fOffsetInParent) : null;
    }
  }
  
  /**
   * Returns the next node at the same depth: a sibling, or the first child of the parent's right
   * cousin when that cousin is a rake; null otherwise.
   */
  public RSTreeNode<K, V> findRightCousin(int pFrom) {
    if(pFrom < getProvider().getSize() - 1) {
      return getNode(pFrom + 1);
    } else if(fParent == null) {
      return null;
    } else {
      RSTreeNode<K, V> vParentCousin = fParent.findRightCousin(fOffsetInParent);
      return (vParentCousin != null && vParentCousin.isRake()) ? ((RSTreeRake<K, V>) vParentCousin).getFirstNode() : null;
    }
  }
  
  public RSTreeNode<K, V> findLeftCousin(int pFrom) {
    if(pFrom > 0) {
      return getNode(pFrom - 1);
    } else if(fParent == null) {
      return null;
    } else {
      RSTreeNode<K, V> vParentCousin = fParent.findLeftCousin(fOffsetInParent);
      return (vParentCousin != null && vParentCousin.isRake()) ? ((RSTreeRake<K, V>) vParentCousin).getLastNode() : null;
    }
  }
  
  /**
   * The parent keys this rake by its first key, so only a change at offset 0 travels upward, and
   * possibly further. A provider refusal throws ScException.
   */
  public void updateKey(int pOffset, K pKey) {
    assert pOffset < getProvider().getSize();
    if(getProvider().updateKey(pOffset, pKey)) {
      if(pOffset == 0 && fParent != null) {
        fParent.updateKey(fOffsetInParent, pKey);
      }
    } else {
      throw new ScException("TODO failedNodeFull on updateKey");
    }
  }
  
  /**
   * With one child left, the whole rake is deleted, or the tree cleared if this is the root.
   * Otherwise cached children are shifted left and re-parented before the provider entry is
   * removed, and the balancing layout is told only after offsets are consistent.
   */
  public void removeChildNode(RSTreeNode pEntry) {
    assert pEntry.fParent == this;
    int vOldSize = fProvider.getSize();
    if(vOldSize == 1) {
      assert pEntry.getOffsetInParent() ==0;
      if(fParent != null) {
        deleteNode();
      } else {
        fTree.clear();
      }
    } else {
      int vOffsetEntry = pEntry.getOffsetInParent();
      assert vOffsetEntry < vOldSize;
      for(int i = vOffsetEntry; i < vOldSize - 1; i++) {
        RSTreeNode<K, V> vNext = fChildren[i + 1];
        fChildren[i] = vNext;
        if(vNext != null) {
          vNext.setParent(this, i);
        }
      }
      fChildren[vOldSize - 1] = null;
      fProvider.remove(vOffsetEntry);
      if(vOffsetEntry == 0 && fParent != null) {
        // Reads the new first key after the removal, since the old one belonged to the removed
        // child.
        fParent.updateKey(fOffsetInParent, fProvider.getKey(0));
      }
      assert assertChildrenOffset();
      fTree.fBalancingLayout.onRemovedEntry(this);
    }
  }
  
  @Override
  public int countNodesInMemory() {
    int vCount = 1;
    synchronized (this) {
      for(int i = 0; i < fChildren.length; i++) {
        if(fChildren[i] != null) {
          vCount += fChildren[i].countNodesInMemory();
        }          
      }
    }
    return vCount;
  }

  @Override
  public boolean isBranchDirty() {
    if(fProvider.isDirty()) return true;
    synchronized (this) {
      for(int i = 0; i < fChildren.length; i++) {
        if(fChildren[i] != null && fChildren[i].isBranchDirty()) {
          return true;
        }
      }      
    }
    return false;
  }
  
  @Override
  public IRSTreeNodeVisitor.Result accept(IRSTreeNodeVisitor pVisitor, boolean pVisitOnlyInMemoryNodes) {
    IRSTreeNodeVisitor.Result vResult = pVisitor.visitNode(this);
    if(vResult == IRSTreeNodeVisitor.Result.gotoNext) {
      if (pVisitOnlyInMemoryNodes) {
        synchronized (this) {
          for(int i = 0; i < fChildren.length; i++) {
            if(fChildren[i] != null && fChildren[i].accept(pVisitor, pVisitOnlyInMemoryNodes) == IRSTreeNodeVisitor.Result.stopVisiting) {
              return IRSTreeNodeVisitor.Result.stopVisiting;
            }
          }
        }
      } else {
        for(int i = 0, vSize = fProvider.getSize(); i < vSize; i++) {
          if(getNode(i).accept(pVisitor, pVisitOnlyInMemoryNodes) == IRSTreeNodeVisitor.Result.stopVisiting) {
            return IRSTreeNodeVisitor.Result.stopVisiting;
          }
          if(fTree.isThreadSafe()) {
            ((RSTreeRWLock<K, V>)fTree).freeMemoryIfNeeded();
          }
        }
      }
    }
    return vResult.returnResult();
  }
  
  /**
   * Drops only the cached object; the provider entry stays, so a later getNode reloads it.
   */
  public void removeChildFromMemory(RSTreeNode<K, V> pNode) {
    assert pNode.fParent == this;
    synchronized (this) {    
      fChildren[pNode.fOffsetInParent] = null;
    }
    assert assertChildrenOffset();    
  }

  /**
   * Chooses rake or slot from the provider's isRake, with this rake as parent.
   */
  protected RSTreeNode<K, V> createChildNode(ITreeNodeProvider<K, V> pNode, int pOffset) {
    return pNode.isRake() 
        ? new RSTreeRake<>(this, pOffset, (ITreeRakeProvider<K, V>)pNode) 
        : new RSTreeSlot<>(this, pOffset, (ITreeSlotProvider<K, V>)pNode);
  }

  /**
   * Grows with 10 spare cells, e.g. length 16 and target 17 gives 27.
   */
  protected void ensureSize(int pTargetSize) {
    if(fChildren.length < pTargetSize) {
      RSTreeNode<K, V>[] vNew = new RSTreeNode[pTargetSize + 10];
      System.arraycopy(fChildren, 0, vNew, 0, fChildren.length);
      fChildren = vNew;
    }
  }

 /**
  * Returns true so it can sit in an assert; a mismatch fails on the inner assert with both offsets
  * in the message.
  */
 protected boolean assertChildrenOffset() {
   synchronized (this) {
     for(int i = 0; i < fChildren.length; i++) {
       RSTreeNode<K, V> vNode = fChildren[i];
       assert vNode == null || vNode.fOffsetInParent == i : vNode.fOffsetInParent + "!=" + i;
     }
   }
   return true;
  }
}
