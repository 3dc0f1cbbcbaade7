package eu.velvevo.diff.tree.api;

/**
 * Noeud d'un arbre de diff, uniquement de type Candidate.
 */
public interface IDiffCNode extends IDiffNode {

  // ********** RELATIONS NODES

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffCNode getCParent();

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffCNode[] getCChildren();

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffCNode[] getCAttributes();
}
