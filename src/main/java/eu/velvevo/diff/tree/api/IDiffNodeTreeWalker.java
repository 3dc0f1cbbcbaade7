/*
 * Navigation over a filtered diff tree: a current node that can be set, or moved to the parent, a
 * child or a sibling, or stepped backward or forward in node order.
 */
package eu.velvevo.diff.tree.api;

/**
 * Navigation dans l'arbre de diff.
 */
public interface IDiffNodeTreeWalker<N extends IDiffNode> {
  public N getRoot();

  public IDiffNodeFilter getFilter();

  public N getCurrentNode();

  public void setCurrentNode(N pNode);

  public N parentNode();

  public N firstChild();

  public N lastChild();

  public N previousSibling();

  public N previousSiblingOrUncle();

  public N nextSibling();

  public N nextSiblingOrUncle();

  public N previousNode();

  public N nextNode();
}
