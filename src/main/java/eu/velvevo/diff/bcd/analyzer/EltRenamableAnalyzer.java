/*
 * Extends the replaceable element analyzer so that two elements with different names can also be
 * paired as a rename, and an optional list of matchers limits which name pairs qualify.
 * computeSimilitude takes one of three paths. Equal names score the node as equivalent, a
 * permitted rename scores it as a change and marks the result renamed, and any other pair becomes
 * a replacement or an add/remove. Attribute and child comparison then runs on the element result,
 * and a rename that ends up costing more than it keeps is rerouted. The XML handler adds renamable
 * matchers from config and passes other elements up to the replaceable handler.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNodeMatcher;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class EltRenamableAnalyzer extends EltReplaceableAnalyzer {

  /**
   * Filled by addRenamable; while it is null, every pair of element names counts as renamable (see
   * isRenamables).
   */
  protected List<IDiffNodeMatcher> fRenamables;
  protected class RenamableSaxHandler extends ReplaceableSaxHandler {

    public RenamableSaxHandler(SaxNsResolver pNsResolver) {
      super(pNsResolver);
    }
    
   @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Builds a NamesMatcher from the names attribute, resolved through the namespace resolver;
      // other element names go to the replaceable handler, so both kinds of entry can appear in
      // one config.
      if(pLocalName=="renamable") {
        String vNames=pAttributes.getValue("names");
        List<String> vCouplesNsLName=DiffConfigSaxHandler.parseNames(vNames,fNsResolver);
        addRenamable(new NamesMatcher(vCouplesNsLName));
        return true;
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
  
  public EltRenamableAnalyzer() {
    this(128);
  }
  
  public EltRenamableAnalyzer(int pElementScore) {
    super(pElementScore);
  }
  
  /**
   * The list is created on the first call, so an analyzer with no renamable entries keeps
   * fRenamables null and accepts every rename.
   */
  public EltReplaceableAnalyzer addRenamable(IDiffNodeMatcher pComparator) {
    if(fRenamables==null) 
      fRenamables=new ArrayList<IDiffNodeMatcher>();
    fRenamables.add(pComparator);
    return this;
  }
  
  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Names are not compared here, unlike the replaceable check, so any candidate that passes the
    // type, score-calculator and restriction tests reaches computeSimilitude, which then chooses
    // between rename, replacement and add/remove.
    if (pCandidate.getType() != 1)
      return false;
    if (!isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext)))
      return false;
    if(fRestrictSimilComputable!=null && !fRestrictSimilComputable.matchNodes(pBase,pCandidate)) 
      return false;
    return true;
  }
  
  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    EltSimilResult vResult;
    if(pBase.equalsName(pCandidate)) {
      vResult=createSimilResultElement(pBase, pCandidate, pContext);
      // With equal names, twice the node score (one share per side) goes into the first slot, the
      // same slot that TextAnalyzer fills with unchanged score.
      vResult.setNewScores(fNodeScore*2,0,0,0);
    } else if(!isRenamables(pBase, pCandidate, pContext)) {
      if(isReplaceables(pBase, pCandidate, pContext)) {
        return createSimilResultReplacement(pBase, pCandidate, pContext);
      } else {
        return createSimilResultAddRemove(pBase, pCandidate, pContext);
      }
    } else {
      vResult=createSimilResultElement(pBase, pCandidate, pContext);
      // A rename puts the same doubled node score into the change slot instead. The early abort
      // below skips comparing attributes and children when the result is already worse than the
      // best so far.
      vResult.setNewScores(0,0,fNodeScore*2,0);
      vResult.setElementRenamed(pCandidate);
      if(pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult)) {
        return IDiffSimilResult.ABORTED;
      }
    }
    if(!appendSimilAttrs(pBase, pCandidate, vResult, pContext, pPreviousBestResult)) 
      return IDiffSimilResult.ABORTED;
    if(!appendSimilChildren(pBase, pCandidate, vResult, pContext, pPreviousBestResult)) 
      return IDiffSimilResult.ABORTED;
    // A rename that changes more than it keeps is reported as a replacement or an add/remove instead
    if(vResult.isElementRenamed()) {
      // Example: with a node score of 128, the rename alone puts 256 into changes. If attributes
      // and children then add only 200 of equivalences, 256 > 200, so the pair is reported as a
      // replacement when a replaceable matcher accepts it, else as an add/remove.
      if(vResult.getRemovesScore()+vResult.getChangesScore()+vResult.getAddsScore()>vResult.getEquivalencesScore()) {
        if(isReplaceables(pBase, pCandidate, pContext)) {
          return createSimilResultReplacement(pBase, pCandidate, pContext);
        } else {
          return  createSimilResultAddRemove(pBase, pCandidate, pContext);
        }
      }
    }
    assert(DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext));
    return vResult;
  }

  protected boolean isRenamables(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // With no matchers configured, any name pair may be renamed.
    if(fRenamables==null)
      return true;
    for(IDiffNodeMatcher vCmp:fRenamables) 
      if(vCmp.matchNodes(pBase, pCandidate))
        return true;
    return false;
  }

  protected boolean isReplaceables(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // With no replaceable matchers, a differently named pair is never a replacement and falls
    // through to add/remove.
    if(fReplaceables==null) 
      return false;
    for(IDiffNodeMatcher vCmp:fReplaceables) 
      if(vCmp.matchNodes(pBase, pCandidate))
        return true;
    return false;
  }

  protected IDiffSimilResult createSimilResultAddRemove(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return new AddRemoveNodes(pBase, pCandidate).autoComputeScores(pContext);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // Runs only the homonym-level setup through initFromXmlTag, so the handler returned is the
    // renamable one, which also covers replaceable entries.
    initFromXmlTag(pAtts, pNsResolver);
    return new RenamableSaxHandler(pNsResolver);
  }
}
