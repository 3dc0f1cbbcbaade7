/*
 * Compares document nodes in a tree diff, giving the document itself zero weight so that only its
 * children count. A candidate qualifies when its type code is 9 and it uses the same total-score
 * calculator. computeSimilitude builds an EltSimilResult carrying the schema and matches the
 * children in order through DiffUtils.computeSimilOrderedLists. It aborts as soon as the result
 * cannot beat the previous best.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.scorecalculator.FixedChildrenScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

/**
 * Analyseur des noeuds document : le document n'a pas de poids propre, seuls ses enfants sont comparés.
 */
public class DocumentAnalyzer extends FixedChildrenScore implements IDiffAnalyzer.IDiffAnalyzerParentable {

  /** Schéma propre aux descendants du document (null si aucun). */
  protected IDiffSchema fSchema;

  public DocumentAnalyzer() {
    // A node weight of 0 makes the fNodeScore * 2 passed in computeSimilitude add nothing.
    super(0);
  }

  @Override
  public IDiffSchema getSchema() {
    return fSchema;
  }

  @Override
  public void setSchema(IDiffSchema pSchema) {
    fSchema = pSchema;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return pCandidate.getType() == 9 && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // Sized for all children of both sides and no attributes, since documents carry none.
    EltSimilResult vResult = new EltSimilResult(fSchema, pBase, pBase.getChildren().length + pCandidate.getChildren().length, 0);
    vResult.setNewScores(fNodeScore * 2, 0, 0, 0);
    // A false return means the children comparison was cut short as already worse, so no partial
    // result is returned.
    if (!DiffUtils.computeSimilOrderedLists(vResult, pBase.getBChildren(), pCandidate.getCChildren(), pContext, pPreviousBestResult))
      return IDiffSimilResult.ABORTED;
    return vResult;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    // Returns itself so that candidates are accepted only when they use this same calculator.
    return this;
  }
}
