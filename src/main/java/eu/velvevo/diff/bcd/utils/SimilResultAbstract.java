/*
 * Holds the four counters of a similarity result (equivalences, removes, changes, adds) and lets
 * subclasses set, copy, add or subtract them as a whole, while buildDifferences is left to each
 * subclass.
 */
package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffScore;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;

public abstract class SimilResultAbstract implements IDiffSimilResult {

  protected int fEquivalences = 0;
  protected int fRemoves = 0;
  protected int fChanges = 0;
  protected int fAdds = 0;
  
  @Override public int getEquivalencesScore() { return fEquivalences; }
  @Override public int getAddsScore() { return fAdds; }
  @Override public int getRemovesScore() { return fRemoves; }
  @Override public int getChangesScore() { return fChanges; }
  /**
   * Plain sum of the four counters, so eq=3, rm=1, chg=0, adds=2 gives a total of 6.
   */
  @Override public int getTotalScore() { return fEquivalences + fAdds + fRemoves + fChanges; }

  /**
   * Argument order is equivalences, removes, changes, adds; returns this so a result can be filled
   * and returned in one expression.
   */
  public IDiffSimilResult setNewScores(int pEquivalences, int pRemoves, int pChanges, int pAdds) {
    fEquivalences = pEquivalences;
    fRemoves = pRemoves;
    fChanges = pChanges;
    fAdds = pAdds;
    return this;
  }
  
  public IDiffSimilResult setNewScores(IDiffScore pFrom) {
    // A null source resets every counter to zero instead of failing.
    if(pFrom == null) {
      fEquivalences = 0;
      fRemoves = 0;
      fChanges = 0;
      fAdds = 0;
    } else {
      fEquivalences = pFrom.getEquivalencesScore();
      fRemoves = pFrom.getRemovesScore();
      fChanges = pFrom.getChangesScore();
      fAdds = pFrom.getAddsScore();
    }
    return this;
  }
  
  /**
   * Adds each counter of pOther component-wise; unlike setNewScores, pOther must not be null here.
   */
  public void addScores(IDiffScore pOther) {
    fEquivalences += pOther.getEquivalencesScore();
    fRemoves += pOther.getRemovesScore();
    fChanges += pOther.getChangesScore();
    fAdds += pOther.getAddsScore();
  }

  /**
   * Inverse of addScores: adding then subtracting the same result restores the previous counters.
   */
  public void substractScores(IDiffScore pOther) {
    fEquivalences -= pOther.getEquivalencesScore();
    fRemoves -= pOther.getRemovesScore();
    fChanges -= pOther.getChangesScore();
    fAdds -= pOther.getAddsScore();
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName()+" : eq="+fEquivalences+" rm="+fRemoves+" chg="+fChanges+" adds="+fAdds;
  }
  
}
