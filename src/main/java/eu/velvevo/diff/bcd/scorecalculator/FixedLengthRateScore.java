/*
 * Scores a node as a fixed amount plus the length of its value times a rate, so longer values
 * weigh more.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.api.IDiffNode;

public class FixedLengthRateScore extends FixedScore implements ILengthRateScore {

  protected int fLengthRate;

  public FixedLengthRateScore(int pNodeScore, int pLengthRate) {
    super(pNodeScore);
    fLengthRate = pLengthRate;
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedLengthRate";
  }

  @Override
  public int getLengthRate() {
    return fLengthRate;
  }

  /**
   * Node score 1, rate 2 and value "hello" give 1 + 5*2 = 11; an empty value gives 1.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    return fNodeScore + pNode.getValue().length() * fLengthRate;
  }

  /**
   * The name check makes the cast hold; after it, both node score and rate must be equal.
   */
  @Override
  public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
    if (pOther.getScoreCalculatorName() == getScoreCalculatorName()) {
      FixedLengthRateScore vOther = (FixedLengthRateScore) pOther;
      return vOther.getNodeScore() == fNodeScore && vOther.getLengthRate() == fLengthRate;
    } else {
      return false;
    }
  }

}
