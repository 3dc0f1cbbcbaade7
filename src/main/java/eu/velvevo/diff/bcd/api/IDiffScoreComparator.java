package eu.velvevo.diff.bcd.api;

/**
 * Compare deux scores de diff.
 */
public interface IDiffScoreComparator {

  /**
   * Retourne le meilleur des deux résultats.
   */
  public <T extends IDiffScore> T getBest(T pResult1, T pResult2);

  /**
   * True si pPending ne peut plus battre pBest (pBest null : jamais).
   */
  public boolean isAlreadyWorst(IDiffScore pPending, IDiffScore pBest);
}
