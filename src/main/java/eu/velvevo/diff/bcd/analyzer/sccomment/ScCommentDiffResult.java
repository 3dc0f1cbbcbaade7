/*
 * Wraps the similarity result of two comments' embedded content and serves as its single
 * difference. All scores delegate to that content result. buildDifferences collects the content
 * differences into fDiffs and adds this object to the caller's list only when some were found.
 * toHumanReadable and toXmlB2C iterate fDiffs, which is assigned only in buildDifferences, so
 * buildDifferences must run before either of them.
 */
package eu.velvevo.diff.bcd.analyzer.sccomment;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Résultat de similitude pour deux commentaires SCENARI, contient éventuellement la différence sur le contenu du commentaire
 */
public class ScCommentDiffResult implements IDiffSimilResult, IDifference {

  public static final String LNAME_SCCOMMENT = "scComment";
  public static final String QNAME_SCCOMMENT = "sd:" + LNAME_SCCOMMENT;

  protected IDiffBNode fBNode;
  protected IDiffCNode fCNode;

  protected IDiffSimilResult fContentDiffResult;
  protected List<IDifference> fDiffs;

  public ScCommentDiffResult(IDiffBNode pBase, IDiffCNode pCandidate, IDiffSimilResult pContentResult) {
    fBNode = pBase;
    fCNode = pCandidate;
    fContentDiffResult = pContentResult;
  }

  @Override
  public int getEquivalencesScore() {
    return fContentDiffResult.getEquivalencesScore();
  }

  @Override
  public int getRemovesScore() {
    return fContentDiffResult.getRemovesScore();
  }

  @Override
  public int getChangesScore() {
    return fContentDiffResult.getChangesScore();
  }

  @Override
  public int getAddsScore() {
    return fContentDiffResult.getAddsScore();
  }

  @Override
  public int getTotalScore() {
    return fContentDiffResult.getTotalScore();
  }

  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    // A fresh list on each call replaces any earlier differences instead of adding to them.
    fDiffs = new ArrayList<IDifference>();
    fContentDiffResult.buildDifferences(fDiffs, pContext);
    // A comment whose content has no differences contributes nothing.
    if (fDiffs.size() > 0) pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder();
    vSb.append(this.getClass().getSimpleName()).append(" : from ");
    // The path of the candidate node is printed first, then the path of the base node.
    DiffUtils.appendHRXP(vSb, fCNode);
    vSb.append(" to ");
    DiffUtils.appendHRXP(vSb, fBNode);
    vSb.append(" {");
    for (IDifference vDiff : fDiffs)
      vSb.append("\n  ").append(vDiff.toHumanReadable());
    vSb.append("\n}");
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, EXpMode pXpMode, Object... pOptions) throws Exception {
    // The shared attribute buffer is cleared before reuse. nodeXp holds the base node's path in
    // the requested mode, built in a pooled StringBuilder that is freed once it has been turned
    // into a string.
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", LNAME_SCCOMMENT, QNAME_SCCOMMENT, pBufferAtts);
    for (IDifference vDiff : fDiffs)
      vDiff.toXmlB2C(pWriter, pBufferAtts, EXpMode.wildcard, pOptions);
    pWriter.endElement("velvevo.eu:diff:1.0", LNAME_SCCOMMENT, QNAME_SCCOMMENT);
  }
}
