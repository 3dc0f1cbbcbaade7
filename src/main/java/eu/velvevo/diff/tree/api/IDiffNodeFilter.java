package eu.velvevo.diff.tree.api;

/**
 * Filtre des noeuds de l'arbre de diff.
 */
public interface IDiffNodeFilter {
  /**
   * This filter acts on IDiffNode trees, unlike IFilterDomNode, which acts on DOM nodes.
   */
  public enum EFilterResult {
    accept, reject, skip
  }

  /**
   * @param pNode Le noeud sur lequel est filtré.
   * @return {@link IDiffNodeFilter.EFilterResult}.
   */
  public EFilterResult acceptNode(IDiffNode pNode);
}
