package eu.velvevo.diff.tree.api;

/**
 * Noeud d'un arbre de diff, uniquement de type Base.
 */
public interface IDiffBNode extends IDiffNode {

  // ********** RELATIONS NODES

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffBNode getBParent();

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffBNode[] getBChildren();

  /**
   * Remarque : ne peut pas modifier le résultat
   */
  public IDiffBNode[] getBAttributes();
}
