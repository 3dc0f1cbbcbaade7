/*
 * Provides a single shared analyzer for text and CDATA fragments, with a fixed score of 0. It
 * gives no similarity result of its own, needs no node initialisation, and acts as its own
 * total-score calculator.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.scorecalculator.FixedScore;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.w3c.dom.Node;

/**
 * Analyzer des fragments de text <i>(Text ou CDATA)</i> dans un contenu mixte ou un texte éclaté
 */
public class MixCtInlineTxtAnalyzer extends FixedScore implements IDiffAnalyzer {

  public static final MixCtInlineTxtAnalyzer SINGLETON = new MixCtInlineTxtAnalyzer();

  private MixCtInlineTxtAnalyzer() {
    super(0);
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Only a candidate bound to this same singleton can be compared.
    return pCandidate.getAnalyzer(pContext) == this;
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext,
      IDiffSimilResult pPreviousBestResult) {
    // Returns null, so this analyzer itself never yields a similarity between two fragments.
    return null;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // Rien
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    // FixedScore already computes the score, so the analyzer returns itself.
    return this;
  }

  protected short getNodeType() {
    return Node.TEXT_NODE;
  }


}
