/*
 * Compares two inline elements of mixed or split text strictly, by name and attributes only, and
 * never descends into their children. isSimilComputable requires the same analyzer instance and
 * equal names. The total score is the element weight plus the attribute scores. Renaming and
 * replacement are refused with an exception, and the move-end malus must stay below the element
 * weight.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

/**
 * Comparaison de deux éléments d'un contenu mixte ou d'un texte éclaté.<br/>
 * Effectue la comparaison strictement et se base sur les noms locaux des éléments
 */
public class MixCtInlineEltAnalyzer extends EltHomonymAnalyzer implements IDiffAnalyzer {

  protected int fMoveEndMalus;

  public MixCtInlineEltAnalyzer() {
    // The default weight is 32 and the default move-end malus is 16, which keeps the rule malus <
    // weight.
    this(32, 16);
  }

  public MixCtInlineEltAnalyzer(int pElementWeight, int pMoveEndMalus) {
    super(pElementWeight);
    // The assertion in setMoveEndMalus reads fNodeScore, so this call comes after the superclass
    // constructor.
    setMoveEndMalus(pMoveEndMalus);
  }

  public EltHomonymAnalyzer setEvalRenameElt(boolean pEvalRename) {
    // Rename evaluation can only be switched off. Passing true throws, and passing false is a
    // no-op that returns this.
    if (pEvalRename) throw new ScException("Not supported");
    return this;
  }

  @Override
  public String getScoreCalculatorName() {
    return "MixCtInlineElt";
  }

  public int getMoveEndMalus() {
    return fMoveEndMalus;
  }

  public void setMoveEndMalus(int pMoveEndMalus) {
    fMoveEndMalus = pMoveEndMalus;
    // The check runs only when assertions are enabled. With a weight of 32, a malus of at most 31
    // is accepted.
    assert fMoveEndMalus < fNodeScore : "moveEndMalus must be less than nodeWeight";
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // The candidate must be handled by this very analyzer instance, not just an equal one, and
    // both nodes must share a name.
    return pCandidate.getAnalyzer(pContext) == this && pBase.equalsName(pCandidate);
  }

  @Override
  public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // Children are not counted. For example, a weight of 32 with two attributes scoring 1 each
    // gives 34.
    int vResult = fNodeScore;

    IDiffNode[] vAtts = pNode.getAttributes();
    // A null attribute array counts as no attributes, so the score is just the weight.
    if (vAtts != null) for (IDiffNode vCh : vAtts)
      vResult += vCh.getTotalScore(pContext);

    return vResult;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    IFragmentSaxHandler vSub = super.initFromXml(pAtts, pNsResolver);

    String vVal = pAtts.getValue("moveEndMalus");
    // The attribute is optional; when it is absent, the current malus is kept. A non-numeric value
    // makes Integer.parseInt throw.
    if (vVal != null) setMoveEndMalus(Integer.parseInt(vVal));

    return vSub;
  }

  @Override
  protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult,
      IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // Ne compare pas les enfants !
    return true;
  }

  @Override
  protected EltSimilResult createSimilResultElement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // The result is sized from both attribute counts, since only attributes are compared.
    return new EltSimilResult(fSchema, pBase, 0, pBase.getAttributes().length + pCandidate.getAttributes().length);
  }

  protected IDiffSimilResult createSimilResultReplacement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    throw new ScException("Not supported");
  }
}
