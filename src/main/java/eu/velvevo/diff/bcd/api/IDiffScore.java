package eu.velvevo.diff.bcd.api;

/**
 * Scores quantitatifs d'une comparaison : équivalences, suppressions, modifications et ajouts.
 * Le score total est la somme des quatre.
 */
public interface IDiffScore {

  public int getEquivalencesScore();

  public int getRemovesScore();

  public int getChangesScore();

  public int getAddsScore();

  public int getTotalScore();
}
