package eu.velvevo.diff.tree.api;

/**
 * Vérifie la correspondance entre deux noeuds d'arbres de diff.
 * Remarque : B ou C.
 */
public interface IDiffNodeMatcher {
  /**
   * Both arguments are typed IDiffNode, so a base node may be matched against a candidate node.
   */
  public boolean matchNodes(IDiffNode pNode1, IDiffNode pNode2);
}
