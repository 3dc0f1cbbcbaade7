package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeNodeProvider;

/**
 * Common base of slots and rakes. A node knows its tree, its parent rake and its offset in that
 * parent, which is null and unused for the root.
 */
public abstract class RSTreeNode<K,V>
{
  protected final RSTree<K,V> fTree;
  
  protected RSTreeRake<K, V> fParent; // Of course that the root has no parent
  
  /**
   * Must be updated whenever siblings are split, merged or shifted, since parent key updates are
   * addressed by this offset.
   */
  protected int fOffsetInParent; // If we split/merge a slot, we change the parent position
  
  protected ITreeNodeProvider<K,V> fProvider;
  
  public RSTreeNode(RSTree<K,V> pTree, ITreeNodeProvider<K, V> pProvider)
  {
    this.fTree = pTree;
    this.fProvider = pProvider;
  }
  
  public RSTreeNode(RSTreeRake<K, V> pParent, int pOffsetInParent, ITreeNodeProvider<K, V> pProvider)
  {
    this.fTree = pParent.getTree();
    this.fProvider = pProvider;
    setParent(pParent, pOffsetInParent);
  }
  
  /**
   * TRUE if the node is a Rake
   */
  public abstract boolean isRake();
  
  public ITreeNodeProvider<K,V> getProvider()
  {
    return fProvider;
  }
  
  public RSTree<K,V> getTree()
  {
    return fTree;
  }
  
  public RSTreeRake<K, V> getParent()
  {
    return fParent;
  }
  
  public int getOffsetInParent()
  {
    return fOffsetInParent;
  }
  
  public K getKey(int pOffset)
  {
    return fProvider.getKey(pOffset);
  }
  
  /**
   * Performs a leftSlot visit of all the nodes to search the first slot that has a value. Returns <code>null</code> if the tree is empty
   */
  public abstract RSTreeSlot<K,V> findFirstSlot();
  
  /**
   * Performs a rigthSlot visit of all the nodes to search the last slot that has a value.Returns <code>null</code> if the tree is empty
   */
  public abstract RSTreeSlot<K, V> findLastSlot();
  
  public abstract RSTreeSlot<K, V> findSlot(Object pKey);
  
  public void setParent(RSTreeRake<K, V> pParent, int pOffsetInParent)
  {
    this.fParent = pParent;
    this.fOffsetInParent = pOffsetInParent;
  }
  
  public void deleteNode()
  {
    if(fParent != null)
    {
      fParent.removeChildNode(this);
      // The root is read after detaching from the parent; if this node is then the root, its
      // provider node is kept.
      if(fTree.fRoot != this)
        fProvider.deleteNode();
    }
    else
      fProvider.deleteNode();
  }

  // ----------- Commons methods done to the provider
  /**
   * Adopts entries of the left node. Returns the number of adopted entries or 0 if it fails.  
   */
  public int adoptEntriesFromLeft(RSTreeNode<K, V> pLeftNode, float pTargetFillRate)
  {
    ITreeNodeProvider<K, V> vLeftNodeProvider = pLeftNode.getProvider();
    // Entries taken from the left come before this node's own, so its first key changes and the
    // parent key for this node is refreshed.
    int vMoved = fProvider.adoptEntriesFromLeft(vLeftNodeProvider, pTargetFillRate);
    if(vMoved > 0 && fParent != null)
      fParent.updateKey(fOffsetInParent, getProvider().getKey(0));

    return vMoved;
  }
  
  /**
   * Adopts entries of the right node. Returns the number of adopted entries or 0 if it fails.  
   */
  public int adoptEntriesFromRight(RSTreeNode<K, V> pRightNode, float pTargetFillRate)
  {
    ITreeNodeProvider<K, V> vRightSlotProvider = pRightNode.getProvider();
    // Size before the move, needed to tell whether this node's first key changes.
    int vOldSize = getProvider().getSize();
    int vMoved = fProvider.adoptEntriesFromRight(vRightSlotProvider, pTargetFillRate);
    if(vMoved > 0)
    {
      RSTreeRake<K,V> vParent = pRightNode.getParent();
      if(vParent != null)
        vParent.updateKey(pRightNode.getOffsetInParent(), vRightSlotProvider.getKey(0));
      
      // Entries from the right are appended, so this node's first key changes only if it was empty
      // before.
      if(vOldSize == 0 && fParent != null)
        fParent.updateKey(fOffsetInParent, getProvider().getKey(0));
    }
    return vMoved;
  }
  
  /**
   * Adopts all entries of the left node to kill.
   * @param pLeftNodeToKill
   * @return if the adoption succeeded
   */
  public boolean adoptAllEntriesFromLeft(RSTreeNode<K, V> pLeftNodeToKill)
  {
    if(fProvider.adoptAllEntriesFromLeft(pLeftNodeToKill.getProvider()))
    {
      if(fParent != null)
        // update the first key 
        fParent.updateKey(fOffsetInParent, getKey(0));
      return true;
    }
    return false;
  }
  
  /**
   * Adopts all entries of the right node to kill.
   * @param pRightNodeToKill
   * @return if the adoption succeeded
   */
  public boolean adoptAllEntriesFromRight(RSTreeNode<K, V> pRightNodeToKill)
  {
    // Taken before the adoption, since only a node that was empty gets a new first key.
    int vOldSize = getProvider().getSize();
    if(fProvider.adoptAllEntriesFromRight(pRightNodeToKill.getProvider()))
    {
      // update the first key when the father is initially empty...
      if(vOldSize == 0 && fParent != null)
        fParent.updateKey(fOffsetInParent, getKey(0));
      return true;
    }
    return false;
  }
  
  // ----------- technical and debug methods
  
  /**
   * Counts the nodes in memory, for debug or control
   */
  public abstract int countNodesInMemory();
  
  /** 
   * @return TRUE if the branch is dirty :  for debug or control
   */
  public abstract boolean isBranchDirty();
  
  /**
   * visitor pattern
   * @param pVisitor
   */
  public abstract IRSTreeNodeVisitor.Result accept(IRSTreeNodeVisitor pVisitor, boolean pAcceptSiblings);
}
