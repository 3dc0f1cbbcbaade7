package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.IDiffAnalyzerInitFromXml;
import eu.velvevo.diff.bcd.difference.AddRemoveNodes;
import eu.velvevo.diff.bcd.scorecalculator.FixedChildrenAttrsScore;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeMatcher;

import org.xml.sax.Attributes;

/**
 * Analyseur d'éléments homonymes : deux éléments ne sont opposés que s'ils ont le même nom (ns + nom local).
 * <p>
 * Score total d'un élément : poids du noeud + poids des attributs + poids des enfants. Les attributs sont opposés par nom, les enfants
 * par {@link DiffUtils#computeSimilOrderedLists}.
 * </p>
 */
public class EltHomonymAnalyzer extends FixedChildrenAttrsScore implements IDiffAnalyzer.IDiffAnalyzerParentable, IDiffAnalyzerInitFromXml {

  /** Schéma propre aux descendants des éléments traités par cet analyseur (null si aucun). */
  protected IDiffSchema fSchema;

  /** Restriction supplémentaire sur les paires d'éléments comparables (null si aucune). */
  protected IDiffNodeMatcher fRestrictSimilComputable;

  /** Si true, deux éléments de noms différents relevant de cet analyseur peuvent être opposés par un renommage. */
  protected boolean fEvalRenameElt = false;

  public EltHomonymAnalyzer() {
    // The default element weight is 128.
    this(128);
  }

  public EltHomonymAnalyzer(int pElementScore) {
    super(pElementScore);
  }

  public EltHomonymAnalyzer setEvalRenameElt(boolean pEvalRename) {
    fEvalRenameElt = pEvalRename;
    return this;
  }

  public EltHomonymAnalyzer setRestrictSimilComputable(IDiffNodeMatcher pRestrict) {
    fRestrictSimilComputable = pRestrict;
    return this;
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
    // Order matters here. Type, calculator and the optional restriction are checked before the
    // name, so a rename is only tried on nodes that pass all three.
    if (pCandidate.getType() != 1)
      return false;
    if (!isSameTotalScoreCalculator(pCandidate.getTotalScoreCalculator(pContext)))
      return false;
    if (fRestrictSimilComputable != null && !fRestrictSimilComputable.matchNodes(pBase, pCandidate))
      return false;
    if (pBase.equalsName(pCandidate))
      return true;
    // A rename needs the candidate to use this very analyzer instance, not just an equal one.
    return fEvalRenameElt && pCandidate.getAnalyzer(pContext) == this;
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext, IDiffSimilResult pPreviousBestResult) {
    EltSimilResult vResult;
    if (pBase.equalsName(pCandidate)) {
      vResult = createSimilResultElement(pBase, pCandidate, pContext);
      vResult.setNewScores(fNodeScore * 2, 0, 0, 0);
    } else if (fEvalRenameElt) {
      // Renommage : le poids des deux noeuds compte comme une modification.
      vResult = createSimilResultElement(pBase, pCandidate, pContext);
      vResult.setNewScores(0, 0, fNodeScore * 2, 0);
      vResult.setElementRenamed(pCandidate);
      if (pContext.getSimilComparator().isAlreadyWorst(vResult, pPreviousBestResult))
        return IDiffSimilResult.ABORTED;
    } else {
      // This is reached when a subclass admits differently named elements without renaming, as
      // MixCtAnalyzer does. The whole base is then removed and the whole candidate added.
      return new AddRemoveNodes(pBase, pCandidate).autoComputeScores(pContext);
    }
    // Attributes are handled before children, so a result already beaten on its attributes never
    // walks the children.
    if (!appendSimilAttrs(pBase, pCandidate, vResult, pContext, pPreviousBestResult))
      return IDiffSimilResult.ABORTED;
    if (!appendSimilChildren(pBase, pCandidate, vResult, pContext, pPreviousBestResult))
      return IDiffSimilResult.ABORTED;
    assert (DiffUtils.assertTotalScores(pBase, pCandidate, vResult, pContext));
    return vResult;
  }

  /**
   * Oppose les attributs de même nom ; les attributs de la base sans homonyme sont supprimés, ceux du candidat sans homonyme ajoutés.
   *
   * @return false si le résultat ne peut plus battre pPreviousBestResult.
   */
  protected boolean appendSimilAttrs(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext,
      IDiffSimilResult pPreviousBestResult) {
    // Each base attribute takes the first unused candidate attribute with the same name, so
    // duplicates are paired in order. vCUsed stays null when the candidate has no attributes, and
    // the inner loop then never runs.
    IDiffBNode[] vBAtts = pBase.getBAttributes();
    IDiffCNode[] vCAtts = pCandidate.getCAttributes();
    int vCCount = vCAtts != null ? vCAtts.length : 0;
    boolean[] vCUsed = vCCount > 0 ? new boolean[vCCount] : null;
    if (vBAtts != null) {
      for (IDiffBNode vBAtt : vBAtts) {
        IDiffCNode vCAtt = null;
        for (int c = 0; c < vCCount; c++) {
          if (!vCUsed[c] && vBAtt.equalsName(vCAtts[c])) {
            vCAtt = vCAtts[c];
            vCUsed[c] = true;
            break;
          }
        }
        if (vCAtt == null) {
          pResult.addAttrRemoved(vBAtt, vBAtt.getTotalScore(pContext));
        } else {
          IDiffAnalyzer vAnalyzer = vBAtt.getAnalyzer(pContext);
          if (vAnalyzer.isSimilComputable(vBAtt, vCAtt, pContext)) {
            // Attributes are compared without a previous best, so they are never cut short inside.
            // Only addAttrResult can stop the element.
            if (!pResult.addAttrResult(vAnalyzer.computeSimilitude(vBAtt, vCAtt, pContext, null)))
              return false;
          } else {
            // The name is the same but the pair is not comparable, for example because of a
            // different score calculator. It is counted as removed and added.
            pResult.addAttrRemoved(vBAtt, vBAtt.getTotalScore(pContext));
            pResult.addAttrAdded(vCAtt, vCAtt.getTotalScore(pContext));
          }
        }
      }
    }
    for (int c = 0; c < vCCount; c++) {
      if (!vCUsed[c])
        pResult.addAttrAdded(vCAtts[c], vCAtts[c].getTotalScore(pContext));
    }
    // Pruning is tested once, after all attributes.
    return !pContext.getSimilComparator().isAlreadyWorst(pResult, pPreviousBestResult);
  }

  /**
   * Oppose les listes ordonnées des enfants.
   *
   * @return false si le résultat ne peut plus battre pPreviousBestResult.
   */
  protected boolean appendSimilChildren(IDiffBNode pBase, IDiffCNode pCandidate, EltSimilResult pResult, IDiffContext.IDiffContextInternal pContext,
      IDiffSimilResult pPreviousBestResult) {
    return DiffUtils.computeSimilOrderedLists(pResult, pBase.getBChildren(), pCandidate.getCChildren(), pContext, pPreviousBestResult);
  }

  protected EltSimilResult createSimilResultElement(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // getChildren() and getAttributes() must return arrays here, possibly empty.
    return new EltSimilResult(fSchema, pBase, pBase.getChildren().length + pCandidate.getChildren().length,
        pBase.getAttributes().length + pCandidate.getAttributes().length);
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return this;
  }

  /*
   * Attribut lu : nodeWeight.
   */
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) throws Exception {
    // Only nodeWeight is read. Renaming and the restriction are set through their setters only.
    String vVal = pAtts.getValue("nodeWeight");
    if (vVal != null) {
      fNodeScore = Integer.parseInt(vVal);
    }
    return null;
  }
}
