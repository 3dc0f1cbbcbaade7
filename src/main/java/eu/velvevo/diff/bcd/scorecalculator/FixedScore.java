/*
 * Base calculator that gives each node a constant score. The subclasses add children, attributes
 * or value length on top of fNodeScore, and each returns its own name. isSameTotalScoreCalculator
 * compares names first, then parameters.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Score fixe par nœud.
 */
public class FixedScore implements IDiffScoreCalculator, IFixedNodeScore {

  protected int fNodeScore;

  public FixedScore(int pNodeScore) {
    fNodeScore = pNodeScore;
  }

  @Override
  public String getScoreCalculatorName() {
    return "Fixed";
  }

  @Override
  public int getNodeScore() {
    return fNodeScore;
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    return fNodeScore;
  }

  /**
   * Only the node score is compared. FixedAttrsScore, FixedChildrenScore and
   * FixedChildrenAttrsScore inherit this method, so their equality also rests on name and node
   * score alone.
   */
  @Override
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther.getScoreCalculatorName() == getScoreCalculatorName()) {
      return ((FixedScore) pOther).getNodeScore() == fNodeScore;
    } else {
      return false;
    }
  }

}
