/*
 * Represents deleting one base node as a difference entry. The node is fixed at construction, and
 * autoComputeScores records its total score as the removed amount. Both renderers describe the
 * node by its path, and buildDifferences contributes only this object.
 */
package eu.velvevo.diff.bcd.difference;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultAbstract;
import eu.velvevo.diff.tree.api.IDiffBNode;

import java.util.List;

/**
 * Classe concrète d'implémentation d'une suppression de noeud
 *
 */
public class RemoveNode extends SimilResultAbstract implements IDifference.IRemoveNode {

  /**
   * Le noeud de base à supprimer
   */
  protected IDiffBNode fRemovedBNode;

  /**
   * Construit une nouvelle différence de suppression
   *
   * @param pRemovedNode Le noeud de base à supprimer
   */
  public RemoveNode(final IDiffBNode pRemovedNode) {
    // The node is not checked for null, yet autoComputeScores and both renderers dereference it.
    fRemovedBNode = pRemovedNode;
  }

  /**
   * Calcul les scores quantitatifs de la différence
   */
  public RemoveNode autoComputeScores(final IDiffContext.IDiffContextInternal pContext) {
    // Only the removal count is set, from the node's total score, so a higher-scoring node weighs
    // more as a removal.
    fRemoves = fRemovedBNode.getTotalScore(pContext);
    return this;
  }

  @Override
  public IDiffBNode getBNodeToRemove() {
    return fRemovedBNode;
  }

  @Override
  public void buildDifferences(final List<IDifference> pDifferencesToAppend, final IDiffContext.IDiffContextInternal pContext) {
    pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    final StringBuilder vSb = new StringBuilder();
    vSb.append(getClass().getSimpleName());
    vSb.append(" : ");
    DiffUtils.appendHRXP(vSb, fRemovedBNode);
    // Appends the removed node's value after " : ", so the text shows what is lost as well as
    // where.
    DiffUtils.appendHRValue(vSb, " : ", fRemovedBNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    pBufferAtts.reset();
    // Only the node path is serialized, and sd:rem stays empty because the content already exists
    // on the base side.
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fRemovedBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", "rem", "sd:rem", pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "rem", "sd:rem");
  }
}
