package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Calcule le poids total d'un noeud (et de son sous-arbre).
 */
public interface IDiffScoreCalculator {

  /**
   * Returns the total weight of pNode together with its whole subtree, as this calculator measures
   * it.
   */
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext);

  /**
   * Nom du calculateur ; les noms sont comparés par référence.
   */
  public String getScoreCalculatorName();

  /**
   * True si pOther calcule les scores de la même façon (même nom et mêmes paramètres).
   */
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther);
}
