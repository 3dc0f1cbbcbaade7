/*
 * Gives every node the same constant, the sum of a node amount and a value amount, whatever the
 * node holds.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

public class FixedFixedScore extends FixedScore implements IFixedValueScore {

  protected int fValueScore;

  public FixedFixedScore(int pNodeScore, int pValueScore) {
    super(pNodeScore);
    fValueScore = pValueScore;
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedFixed";
  }

  @Override
  public int getValueScore() {
    return fValueScore;
  }

  /**
   * pNode and pContext are not read, so node 2 and value 5 give 7 for any node.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    return fNodeScore + fValueScore;
  }

  /**
   * Both amounts must match, so FixedFixed(2,5) and FixedFixed(3,4) count as different even though
   * both total 7.
   */
  @Override
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther.getScoreCalculatorName() == getScoreCalculatorName()) {
      return ((FixedFixedScore) pOther).getNodeScore() == fNodeScore && ((FixedFixedScore) pOther).getValueScore() == fValueScore;
    } else {
      return false;
    }
  }
}
