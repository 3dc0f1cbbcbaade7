/*
 * Scores a node as a fixed amount plus the totals its direct children return; attributes are
 * ignored.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffNode;

public class FixedChildrenScore extends FixedScore {

  public FixedChildrenScore(int pNodeScore) {
    super(pNodeScore);
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedChildren";
  }

  /**
   * Node score 1 with three children worth 2 each gives 7; a null child array gives 1.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    int vResult = fNodeScore;
    IDiffNode[] vList = pNode.getChildren();
    if (vList != null) {
      for (IDiffNode vCh : vList) {
        vResult += vCh.getTotalScore(pContext);
      }
    }
    return vResult;
  }
}
