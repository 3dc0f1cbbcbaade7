/*
 * Scores a node as a fixed amount plus the totals of its attributes; children are not counted.
 */
package eu.velvevo.diff.bcd.scorecalculator;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Score fixe par nœud : Noeud + Attributs.
 */
public class FixedAttrsScore extends FixedScore {

  public FixedAttrsScore(int pNodeScore) {
    super(pNodeScore);
  }

  @Override
  public String getScoreCalculatorName() {
    return "FixedAttrs";
  }

  /**
   * Node score 2 with two attributes whose getTotalScore returns 3 each gives 8; a null attribute
   * array gives 2.
   */
  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    int vResult = fNodeScore;
    IDiffNode[] vAtts = pNode.getAttributes();
    if (vAtts != null) {
      for (IDiffNode vCh : vAtts) {
        vResult += vCh.getTotalScore(pContext);
      }
    }
    return vResult;
  }
}
