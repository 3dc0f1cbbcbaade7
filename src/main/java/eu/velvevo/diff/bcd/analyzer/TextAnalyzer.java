/*
 * Compares two value nodes by their string value and scores the pair, acting as its own
 * total-score calculator through FixedFixedLengthRateScore. Equal values give a fully equivalent
 * result. Otherwise the doubled node score counts as equivalent and the rest of the value score as
 * changed, either wholly or in proportion to the Levenshtein distance computed by StringDiff.
 * Levenshtein scoring and delta output are switched on by the setters or by initFromXml, and both
 * create the shared StringDiff when needed.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.UpdateValue;
import eu.velvevo.diff.bcd.difference.UpdateValueDelta;
import eu.velvevo.diff.bcd.scorecalculator.FixedFixedLengthRateScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultEquivalent;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.LinkedList;

import org.xml.sax.Attributes;

public class TextAnalyzer extends FixedFixedLengthRateScore implements IDiffAnalyzer, IDiffAnalyzerInitFromXml{
  protected boolean fUseLevenshteinScore = false;
  protected boolean fUseDiffDelta = false; 
  
  /**
   * Created by the setters or by getStringDiff; the Levenshtein and delta branches of
   * computeSimilitude depend on the setters having created it.
   */
  protected StringDiff fStringDiff;
  
  public TextAnalyzer() {
    this(16,512,3);
  }
  
  public TextAnalyzer(int pNodeScore, int pValueScore, int pLengthRate) {
    // The node score is passed as the node weight and the value score as the value weight.
    super(pNodeScore, pValueScore, pLengthRate);
  }

  public boolean isUseLevenshteinScore() {
    return fUseLevenshteinScore;
  }
  
  public boolean isUseDiffDelta() {
    return fUseDiffDelta;
  }

  public TextAnalyzer setUseLevenshteinScore(boolean pUseLevenshteinScore) {
    fUseLevenshteinScore = pUseLevenshteinScore;
    if(pUseLevenshteinScore && fStringDiff==null) 
      fStringDiff=new StringDiff();
    return this;
  }
 
  public TextAnalyzer setUseDiffDelta(boolean pUseDiffDelta) {
    fUseDiffDelta = pUseDiffDelta;
    if(pUseDiffDelta && fStringDiff==null) 
      fStringDiff=new StringDiff();
    return this;
  }
  
  public StringDiff getStringDiff() {
    if(fStringDiff==null)
      fStringDiff=new StringDiff();
    return fStringDiff;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Only candidates of the node type returned by getNodeType qualify, and the candidate's score
    // calculator must also pass isSameTotalScoreCalculator.
    return pCandidate.getType() == getNodeType() && isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext));
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    if (pBase.getValue().equals(pCandidate.getValue())) {
      // The full sum of both nodes' total scores counts as equivalence.
      return new SimilResultEquivalent(pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext));
    }
    int vNodeScore = fNodeScore*2;
    int vTotalScore = pBase.getTotalScore(pContext) + pCandidate.getTotalScore(pContext);
    // Whatever lies above the doubled node score is the value part that a change can take away.
    int vValueScore = vTotalScore - vNodeScore;
    IDiffSimilResult vResult;
    if(fUseLevenshteinScore) {
      LinkedList<StringDiff.Diff> vDeltas=fStringDiff.diff_main(pBase.getValue(),pCandidate.getValue());
      fStringDiff.diff_cleanupSemantic(vDeltas);
      int vLev=fStringDiff.diff_levenshtein(vDeltas);
      int vLevMax=Math.max(pBase.getValue().length(),pCandidate.getValue().length());
      // Example: values abc and abd give a distance of 1 over a maximum length of 3, so with
      // vValueScore 600 the changes are 200 and the rest of the total stays equivalent. vLevMax is
      // never 0 here, because two empty values are equal and were returned above.
      int vChanges=vValueScore*vLev/vLevMax;
      if(fUseDiffDelta) {
        // The delta result receives the cleaned-up diff computed above rather than the StringDiff
        // instance.
        vResult = new UpdateValueDelta(pBase, pCandidate, vDeltas).setNewScores(vTotalScore-vChanges, 0, vChanges, 0);
      } else {
        vResult = new UpdateValue(pBase, pCandidate).setNewScores(vTotalScore-vChanges, 0, vChanges, 0);
      }
    } else if(fUseDiffDelta) {
      // Without Levenshtein scoring, the whole value score counts as changed, however small the
      // edit.
      vResult = new UpdateValueDelta(pBase, pCandidate, fStringDiff).setNewScores(vNodeScore, 0, vValueScore, 0);
    } else {
      vResult = new UpdateValue(pBase, pCandidate).setNewScores(vNodeScore, 0, vValueScore, 0);
    }
    // The abort applies only when a previous best exists, so the first candidate always produces a
    // result.
    if(pPreviousBestResult!=null && pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) {
      return IDiffSimilResult.ABORTED;
    }
    assert(DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext));
    return vResult;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    String vVal;
    if((vVal=pAtts.getValue("nodeWeight"))!=null) {
      fNodeScore=Integer.parseInt(vVal);
    }
    if((vVal=pAtts.getValue("valueWeight"))!=null) {
      fValueScore=Integer.parseInt(vVal);
    }
    if((vVal=pAtts.getValue("lengthValueRate"))!=null) {
      fLengthRate=Integer.parseInt(vVal);
    }
    // Both setters run on every call, so each flag is reset from its attribute each time this is
    // called.
    setUseLevenshteinScore((Options.isTrue(pAtts.getValue("useLevenshteinScore"))));
    setUseDiffDelta((Options.isTrue(pAtts.getValue("useDiffDelta"))));
    return null;
  }

  protected short getNodeType() {
    // This value is compared with the candidate's type in isSimilComputable; a subclass can
    // override it to handle another node type.
    return 3;
  }
}
