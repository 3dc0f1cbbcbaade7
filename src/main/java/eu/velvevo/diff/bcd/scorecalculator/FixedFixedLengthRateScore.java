/*
 * Scores a node as a fixed node amount, plus a fixed value amount, plus the length of its string
 * value times a rate. It extends the length-rate calculator by adding the value amount.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

public class FixedFixedLengthRateScore extends FixedLengthRateScore implements IFixedValueScore {

  protected int fValueScore;

  public FixedFixedLengthRateScore(int pNodeScore, int pValueScore, int pLengthRate) {
    super(pNodeScore, pLengthRate);
    fValueScore = pValueScore;
  }

  @Override
  public int getValueScore() {
    return fValueScore;
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedFixedLengthRate";
  }

  /**
   * Node 2, value 1, rate 3 and value "abc" give 2 + 1 + 3*3 = 12.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    return fNodeScore + fValueScore + pNode.getValue().length() * fLengthRate;
  }

  /**
   * The cast follows the name check, since this class returns "FixedFixedLengthRate"; node score,
   * rate and value score must all be equal.
   */
  @Override
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther.getScoreCalculatorName() == getScoreCalculatorName()) {
      FixedFixedLengthRateScore vOther = (FixedFixedLengthRateScore) pOther;
      return vOther.getNodeScore() == fNodeScore && vOther.getLengthRate() == fLengthRate && vOther.getValueScore() == fValueScore;
    } else {
      return false;
    }
  }

}
