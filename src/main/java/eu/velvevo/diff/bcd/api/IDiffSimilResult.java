package eu.velvevo.diff.bcd.api;

import java.util.List;

/**
 * Résultat d'un calcul de similitude entre un noeud de base et un noeud candidat.
 */
public interface IDiffSimilResult extends IDiffScore {

  /**
   * Résultat retourné quand le calcul a été abandonné (il ne pouvait plus battre le meilleur résultat connu).
   * Il est reconnu par son identité.
   */
  public static final IDiffSimilResult ABORTED = new IDiffSimilResult() {
    // All scores are zero, so callers must test identity with ABORTED rather than read these
    // values to detect an abandoned calculation.
    @Override public int getEquivalencesScore() { return 0; }
    @Override public int getRemovesScore() { return 0; }
    @Override public int getChangesScore() { return 0; }
    @Override public int getAddsScore() { return 0; }
    @Override public int getTotalScore() { return 0; }
    // Appends nothing, so an aborted result contributes no difference to the list.
    @Override public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {}
    @Override public String toString() { return "ABORTED"; }
  };

  /**
   * Ajoute à la liste les différences portées par ce résultat.
   */
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext);
}
