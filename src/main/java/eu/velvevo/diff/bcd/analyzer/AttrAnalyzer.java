/*
 * Scores and compares attribute nodes in a tree diff. isSimilComputable admits only a candidate of
 * type code 2 with the same name and the same total-score calculator. computeSimilitude then
 * returns an equivalent result when the values match, or an AttrSimilResult where the node weights
 * count as unchanged and the rest as modified. buildDifferences later turns that result into an
 * UpdateAttr on the base attribute's parent. Weights come from the constructor or from
 * initFromXml.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.UpdateAttr;
import eu.velvevo.diff.bcd.scorecalculator.FixedLengthRateScore;
import eu.velvevo.diff.bcd.utils.SimilResultAbstract;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Analyseur des attributs : poids fixe du noeud plus un poids par caractère de la valeur. Deux attributs homonymes de valeurs
 * différentes donnent un {@link UpdateAttr}.
 */
public class AttrAnalyzer extends FixedLengthRateScore implements IDiffAnalyzer, IDiffAnalyzerInitFromXml {

  /**
   * Résultat d'un attribut modifié.
   */
  protected static class AttrSimilResult extends SimilResultAbstract {
    /**
     * Both attributes are kept so that buildDifferences can name the old and new nodes.
     */
    protected IDiffBNode fBAttr;
    protected IDiffCNode fCAttr;

    public AttrSimilResult(IDiffBNode pBAttr, IDiffCNode pCAttr) {
      fBAttr = pBAttr;
      fCAttr = pCAttr;
    }

    @Override
    public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
      // The difference targets the element that owns the base attribute.
      pDifferencesToAppend.add(new UpdateAttr(fBAttr.getBParent(), fBAttr, fCAttr));
    }
  }

  public AttrAnalyzer() {
    // Default node weight 16 and length rate 3; initFromXml can override both.
    this(16, 3);
  }

  public AttrAnalyzer(int pNodeScore, int pLengthRate) {
    super(pNodeScore, pLengthRate);
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Requiring the same calculator keeps the two total scores on one scale, so adding them below
    // is meaningful.
    return pCandidate.getType() == 2 && pBase.equalsName(pCandidate) && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // Combined weight of both attributes; for equal values, all of it counts as equivalent.
    int vTotalScore = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
    if (pBase.getValue().equals(pCandidate.getValue())) {
      return new SimilResultEquivalent(vTotalScore);
    }
    // Le poids des noeuds est équivalent, celui des valeurs est modifié.
    int vNodeScore = fNodeScore * 2;
    // With fNodeScore 16, a base total of 40 and a candidate total of 46 give a total of 86; 32 is
    // passed as the first score and the remaining 54 as the third.
    IDiffSimilResult vResult = new AttrSimilResult(pBase, pCandidate).setNewScores(vNodeScore, 0, vTotalScore - vNodeScore, 0);
    // The result is dropped as soon as the context's comparator says it cannot beat the best
    // result found so far.
    if (pPreviousBestResult != null && pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) {
      return IDiffSimilResult.ABORTED;
    }
    return vResult;
  }

  /**
   * Attributes need no per-node preparation.
   */
  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    // The analyzer is its own score calculator, which is what isSameTotalScoreCalculator compares
    // against.
    return this;
  }

  /*
   * Attributs lus : nodeWeight, lengthValueRate.
   */
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal;
    // A missing attribute keeps the current weight; a non-integer value throws
    // NumberFormatException.
    if ((vVal = pAtts.getValue("nodeWeight")) != null) {
      fNodeScore = Integer.parseInt(vVal);
    }
    if ((vVal = pAtts.getValue("lengthValueRate")) != null) {
      fLengthRate = Integer.parseInt(vVal);
    }
    return null;
  }
}
