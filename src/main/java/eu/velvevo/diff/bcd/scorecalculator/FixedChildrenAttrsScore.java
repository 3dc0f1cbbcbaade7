/*
 * Scores a node as a fixed amount plus the totals of its children and of its attributes.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffNode;

public class FixedChildrenAttrsScore extends FixedScore {

  public FixedChildrenAttrsScore(int pNodeScore) {
    super(pNodeScore);
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedChildrenAttrs";
  }

  /**
   * Either array may be null and is then skipped; node score 1, children worth 4 and 2 and one
   * attribute worth 3 give 10.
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
    IDiffNode[] vAtts = pNode.getAttributes();
    if (vAtts != null) {
      for (IDiffNode vCh : vAtts) {
        vResult += vCh.getTotalScore(pContext);
      }
    }
    return vResult;
  }
}
