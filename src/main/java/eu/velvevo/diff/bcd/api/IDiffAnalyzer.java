package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Analyseur : calcule la similitude d'un noeud de base et d'un noeud candidat.
 */
public interface IDiffAnalyzer {

  /**
   * Analyseur pouvant porter un schéma propre pour les noeuds de son sous-arbre.
   */
  public interface IDiffAnalyzerParentable extends IDiffAnalyzer {

    /**
     * Schéma des noeuds descendants, null si aucun.
     */
    public IDiffSchema getSchema();

    /**
     * Sets the schema that getSchema returns. Null means the subtree has no schema of its own.
     */
    public void setSchema(IDiffSchema pSchema);
  }

  /**
   * True si les deux noeuds peuvent être opposés par cet analyseur.
   */
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext);

  /**
   * Calcule la similitude ; retourne {@link IDiffSimilResult#ABORTED} si le résultat ne peut battre pPreviousBestResult.
   */
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult);

  /**
   * Appelé quand l'analyseur est affecté à un noeud.
   */
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext);

  public IDiffScoreCalculator getTotalScoreCalculator();
}
