/*
 * Result for nodes judged equivalent: it carries only an equivalence score and appends no
 * difference.
 */
package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;

import java.util.List;

public class SimilResultEquivalent extends SimilResultAbstract {

  public SimilResultEquivalent(int pScore) {
    setNewScores(pScore, 0, 0, 0);
  }
    
  @Override public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {}
}
