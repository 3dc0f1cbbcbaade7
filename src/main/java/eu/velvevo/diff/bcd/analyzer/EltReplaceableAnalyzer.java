/*
 * Element analyzer that lets two differently named elements be paired as a whole-node replacement
 * when configured name matchers accept both of them. isSimilComputable decides which candidates
 * may be compared at all. computeSimilitude turns any name mismatch into a ReplaceNode result,
 * while same-named elements go through the homonym analyzer. NamesMatcher holds
 * namespace/local-name pairs that the SAX handler reads from replaceable config elements.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.difference.ReplaceNode;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeMatcher;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class EltReplaceableAnalyzer extends EltHomonymAnalyzer {

  /**
   * Null until addReplaceable first runs; whether it is null changes how isSimilComputable treats
   * differently named elements.
   */
  protected List<IDiffNodeMatcher> fReplaceables;
  
  public static class NamesMatcher implements IDiffNodeMatcher {
    
    /**
     * Flat array of alternating namespace and local-name entries, each interned so that
     * isInCouples can compare with ==. A node's names must be those same interned instances to
     * match.
     */
    protected String[] fCouplesNsLName;
    
    
    public NamesMatcher(List<String> pCouplesNsLName) {
      fCouplesNsLName=new String[pCouplesNsLName.size()];
      for(int i=0;i<fCouplesNsLName.length;i++) {
        String vStr=pCouplesNsLName.get(i);
        fCouplesNsLName[i]=vStr!=null?vStr.intern():null;
      }
    }

    @Override
    public boolean matchNodes(IDiffNode pO1, IDiffNode pO2) {
      // Each node must match some pair, not necessarily the same one, so one matcher lists a set
      // of names that are all replaceable by one another.
      return isInCouples(pO2) && isInCouples(pO1);
    }
    
    protected boolean isInCouples(IDiffNode pNode) {
      // Steps two entries per pair, so the list must hold an even count or the second read runs
      // past the end of the array.
      for(int vIndex=0;vIndex<fCouplesNsLName.length;) {
        String vNs=fCouplesNsLName[vIndex++];
        String vLName=fCouplesNsLName[vIndex++];
        if(vNs!=null) {
          // A namespace with a null local name matches any node in that namespace; a null
          // namespace with a local name matches that name in any namespace; both null matches
          // every node.
          if(vLName==null) {
            if(pNode.getNs()==vNs)
              return true;
          } else if(pNode.getLName()==vLName && pNode.getNs()==vNs) {
            return true;
          }
        } else {
          if(vLName==null)
            return true;
          if(pNode.getLName()==vLName) 
            return true;
        }
      }
      return false;
      
    }
  }
  
  protected class ReplaceableSaxHandler extends FragmentSaxHandlerBase {
    protected SaxNsResolver fNsResolver;
    public ReplaceableSaxHandler(SaxNsResolver pNsResolver) {
      fNsResolver=pNsResolver;
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Any other element name yields false, with no matcher added.
      if(pLocalName=="replaceable") {
        String vNames=pAttributes.getValue("names");
        List<String> vCouplesNsLName=DiffConfigSaxHandler.parseNames(vNames,fNsResolver);
        addReplaceable(new NamesMatcher(vCouplesNsLName));
        return true;
      } else {
        return false;
      }
    }
  }

  
  public EltReplaceableAnalyzer() {
    this(128);
  }
  
  public EltReplaceableAnalyzer(int pElementScore) {
    super(pElementScore);
  }
  
  public EltReplaceableAnalyzer addReplaceable(IDiffNodeMatcher pNodesMatcher) {
    if(fReplaceables==null) 
      fReplaceables=new ArrayList<IDiffNodeMatcher>();
    fReplaceables.add(pNodesMatcher);
    return this;
  }

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    if (pCandidate.getType() != 1)
      return false;
    if (!isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext)))
      return false;
    if(fRestrictSimilComputable!=null && !fRestrictSimilComputable.matchNodes(pBase,pCandidate)) 
      return false;
    // Type, score calculator and restriction are checked first, so same-named candidates must
    // still pass them.
    if(pBase.equalsName(pCandidate))
      return true;
    if(fReplaceables!=null) {
      for(IDiffNodeMatcher vCmp:fReplaceables) 
        if(vCmp.matchNodes(pBase, pCandidate))
          return true;
      return false;
    } else {
      // With no replaceable matchers, a differently named candidate is comparable only when its
      // analyzer is this same instance.
      return pCandidate.getAnalyzer(pContext)==this;
    }
  }
  
  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    // Different names here mean a matcher accepted the pair or both nodes share this analyzer, so
    // the result is a whole replacement and attributes and children are not compared.
    if(!pBase.equalsName(pCandidate)) {
      return createSimilResultReplacement(pBase, pCandidate, pContext);    
    } else {
      return super.computeSimilitude(pBase, pCandidate, pContext, pPreviousBestResult);
    }
  }

  protected IDiffSimilResult createSimilResultReplacement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    return new ReplaceNode(pBase, pCandidate).autoComputeScores(pContext);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    initFromXmlTag(pAtts, pNsResolver);
    return new ReplaceableSaxHandler(pNsResolver);
  }
  
  /**
   * Kept apart from initFromXml so that subclasses can run the homonym-level attribute setup while
   * returning their own handler instead of ReplaceableSaxHandler.
   */
  protected void initFromXmlTag(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    super.initFromXml(pAtts, pNsResolver);
  }
}
