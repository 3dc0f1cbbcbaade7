/*
 * Moves a cursor over a diff node tree in document order, in the manner of a DOM TreeWalker, while
 * honouring a filter. A node that is accepted is visited; a node that is skipped is hidden but its
 * children take its place; a node that is rejected is passed over together with its whole subtree.
 * Every public move starts from fCurrentNode and changes it only when a visible node is found;
 * otherwise it returns null and leaves the cursor where it was. Parent and sibling searches stop
 * at the root node.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffNodeTreeWalker;

public class DiffNodeTreeWalker<N extends IDiffNode> implements IDiffNodeTreeWalker<N> {
  
  /**
   * A null filter makes every node accepted.
   */
  protected IDiffNodeFilter fNodeFilter;
  protected N fRoot;
  protected N fCurrentNode;
  
  public DiffNodeTreeWalker(N pRoot, IDiffNodeFilter pFilter) {
    fRoot = pRoot;
    fNodeFilter = pFilter;
    fCurrentNode = pRoot;
  }
  
  @Override
  public N getRoot() {
    return fRoot;
  }
  
  @Override
  public IDiffNodeFilter getFilter() {
    return fNodeFilter;
  }
  
  @Override
  public N getCurrentNode() {
    return fCurrentNode;
  }
  
  @Override
  public void setCurrentNode(N pNode) {
    fCurrentNode = pNode;
  }
  
  @Override
  public N parentNode() {
    if(fCurrentNode == null) return null;
    N vNode = getParentNode(fCurrentNode);
    if(vNode != null) fCurrentNode = vNode;
    return vNode;
  }
  
  @Override
  public N firstChild() {
    if(fCurrentNode == null) return null;
    N vNode = getFirstChild(fCurrentNode);
    if(vNode != null) fCurrentNode = vNode;
    return vNode;
  }
  
  @Override
  public N lastChild() {
    if(fCurrentNode == null) return null;
    N vNode = getLastChild(fCurrentNode);
    if(vNode != null) fCurrentNode = vNode;
    return vNode;
  }

  @Override
  public N previousSibling() {
    if(fCurrentNode == null) return null;
    N vNode = getPreviousSibling(fCurrentNode, fRoot);
    if(vNode != null) fCurrentNode = vNode;
    return vNode;
  }

  @Override
  public N nextSibling() {
    if(fCurrentNode == null) return null;
    N vNode = getNextSibling(fCurrentNode, fRoot);
    if(vNode != null) fCurrentNode = vNode;
    return vNode;
  }

  @Override
  public N previousNode() {
    if(fCurrentNode == null) return null;
    N vResult;
    // Reverse document order: a visible previous sibling yields its deepest last visible
    // descendant, otherwise the visible parent.
    vResult = getPreviousSibling(fCurrentNode, fRoot);
    if (vResult == null) {
      vResult = getParentNode(fCurrentNode);
      if(vResult != null) {
        fCurrentNode = vResult;
        return fCurrentNode;
      }
      return null;
    }
    
    N vLastChild = getLastChild(vResult);
    N vPrev = vLastChild;
    // Descends along last children while vPrev keeps the last non-null one: for a sibling S whose
    // last child A has a last child B with no children, the result is B.
    while (vLastChild != null) {
      vPrev = vLastChild;
      vLastChild = getLastChild(vPrev);
    }
    vLastChild = vPrev;
    if(vLastChild != null) {
      fCurrentNode = vLastChild;
      return fCurrentNode;
    }
    // The previous sibling has no visible children, so it is itself the previous node.
    fCurrentNode = vResult;
    return fCurrentNode;
  }

  @Override
  public N previousSiblingOrUncle() {
    N vResult;
    // If there is no previous sibling, the walker climbs one visible level and retries; each level
    // restores its saved cursor on failure, so a null result leaves the cursor at its starting
    // node.
    vResult = previousSibling();
    if (vResult != null) return vResult;
    N vCurrent = fCurrentNode;
    if(parentNode() != null) {
      vResult = previousSiblingOrUncle();
      if(vResult != null) return vResult;
      fCurrentNode = vCurrent;
    }
    return null;
  }

  @Override
  public N nextNode() {
    if(fCurrentNode == null) return null;
    N vResult;
    // Child ?
    vResult = getFirstChild(fCurrentNode);
    if (vResult != null) {
      fCurrentNode = vResult;
      return vResult;
    }
    // Sibling ?
    vResult = getNextSibling(fCurrentNode, fRoot);
    if (vResult != null) {
      fCurrentNode = vResult;
      return vResult;
    }
    // Uncle ?
    N vParent = getParentNode(fCurrentNode);
    while (vParent != null) {
      vResult = getNextSibling(vParent, fRoot);
      if (vResult != null) {
        fCurrentNode = vResult;
        return vResult;
      }
      vParent = getParentNode(vParent);
    }
    return null;
  }

  @Override
  public N nextSiblingOrUncle() {
    N vResult;
    vResult = nextSibling();
    if (vResult != null) return vResult;
    N vCurrent = fCurrentNode;
    if(parentNode() != null) {
      vResult = nextSiblingOrUncle();
      if(vResult != null) return vResult;
      fCurrentNode = vCurrent;
    }
    return null;
  }

  protected N getParentNode(N pNode) {
    // Ancestors that are skipped or rejected are passed over recursively; the root has no parent
    // here, so the search never goes above it.
    if (pNode == null || pNode == fRoot) {
      return null;
    }

    N vNewNode = (N)pNode.getParent();
    
    if (vNewNode == null) {
      return null;
    }

    if (acceptNode(vNewNode) == IDiffNodeFilter.EFilterResult.accept) {
      return vNewNode;
    }
    return getParentNode(vNewNode);
  }

  protected N getNextSibling(N pNode, N pRoot) {
    if (pNode == null || pNode == pRoot) {
      return null;
    }

    N vNewNode = (N)pNode.getNextSibling();

    // At the end of a sibling list, a skipped parent has its children spliced into the
    // grandparent's level, so the search continues after that parent. An accepted or rejected
    // parent, or the root, ends the search.
    if (vNewNode == null) {
      vNewNode = (N)pNode.getParent();
      if (vNewNode == null || vNewNode == pRoot) {
        return null;
      }

      if (acceptNode(vNewNode) == IDiffNodeFilter.EFilterResult.skip) {
        return getNextSibling(vNewNode, pRoot);
      }
      return null;
    }

    switch (acceptNode(vNewNode)) {
      case accept:
        return vNewNode;
      // A skipped sibling is replaced by its first visible child, or by the sibling after it when
      // it has none.
      case skip:
        N vChild = getFirstChild(vNewNode);
        if (vChild == null) {
          return getNextSibling(vNewNode, pRoot);
        } 
        return vChild;
      case reject:
        // A rejected sibling is jumped over with its whole subtree.
        return getNextSibling(vNewNode, pRoot);
    }
    return null;
  }

  protected N getPreviousSibling(N pNode, N pRoot) {
    if (pNode == null || pNode == pRoot) {
      return null;
    }

    N vNewNode = (N)pNode.getPrevSibling();

    // Mirror of getNextSibling, moving backwards.
    if (vNewNode == null) {
      vNewNode = (N)pNode.getParent();
      if (vNewNode == null || vNewNode == pRoot) {
        return null;
      }

      if (acceptNode(vNewNode) == IDiffNodeFilter.EFilterResult.skip) {
        return getPreviousSibling(vNewNode, pRoot);
      }
      return null;
    }

    N vChild;
    switch (acceptNode(vNewNode)) {
      case accept:
        return vNewNode;
      case skip:
        vChild = getLastChild(vNewNode);
        if (vChild == null) {
          return getPreviousSibling(vNewNode, pRoot);
        } 
        return vChild;
      case reject:
        return getPreviousSibling(vNewNode, pRoot);
    }
    return null;
  }
  
  protected N getFirstChild(N pNode) {
    if (pNode == null) return null;
    // Bounding the sibling search with pNode keeps the result inside pNode's subtree.
    N vNewNode = DiffUtils.firstChild(pNode);
    if(vNewNode == null) return null;
    N vCh;
    switch (acceptNode(vNewNode)) {
      case accept:
        return vNewNode;
      case skip:
        vCh = getFirstChild(vNewNode);
        if(vCh != null) return vCh;
      // Reached by falling through from skip when the skipped node has no visible descendant, so
      // it is treated like a rejected node.
      case reject:
        return getNextSibling(vNewNode, pNode);
    }
    return null;
  }
  
  protected N getLastChild(N pNode) {
    if (pNode == null) return null;
    // Mirror of getFirstChild, starting from the raw last child.
    N vNewNode = DiffUtils.lastChild(pNode);
    if(vNewNode == null) return null;
    N vCh;
    switch (acceptNode(vNewNode)) {
      case accept:
        return vNewNode;
      case skip:
        vCh = getLastChild(vNewNode);
        if(vCh != null) return vCh;
      case reject:
        return getPreviousSibling(vNewNode, pNode);
    }
    return null;
  }
  
  protected IDiffNodeFilter.EFilterResult acceptNode(N pNode) {
    if(fNodeFilter == null) return IDiffNodeFilter.EFilterResult.accept;
    return fNodeFilter.acceptNode(pNode);
  }
}
