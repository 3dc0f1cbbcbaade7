/*
 * Represents inserting a copy-side subtree under a base parent at a child offset, as one
 * difference entry. The subtree is fixed at construction, and autoComputeScores sets the added
 * score from it. setInsertionPointInBase supplies the parent and offset that toHumanReadable and
 * toXmlB2C read. buildDifferences contributes only this object.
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
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.List;

/**
 * Classe concrète d'implémentation d'un ajout d'un nouveau noeud/partie d'arbre. La différence comprend également des scores quantitatifs pour représenter
 * la quantité de noeuds ajoutés.
 *
 */
public class AddNode extends SimilResultAbstract implements IDifference.IAddNode {

  /**
   * La partie d'arbre à ajouter dans le noeud parent
   */
  protected IDiffCNode fCNode;

  /**
   * Le noeud de base parent de la partie d'arbre à intégrer
   */
  protected IDiffBNode fParentBNode;

  /**
   * L'offset d'insertion parmi les enfants du noeud parent de base
   */
  protected int fOffsetInsertion;

  public AddNode(final IDiffCNode pCNode) {
    // The subtree is required, because scoring and both renderers use it without a null check.
    assert pCNode != null;
    fCNode = pCNode;
  }

  /**
   * Calcul les scores quantitatifs de la différence
   */
  public AddNode autoComputeScores(final IDiffContext.IDiffContextInternal pContext) {
    // Only the inherited add count is set, and it is taken from the subtree's total score.
    fAdds = fCNode.getTotalScore(pContext);
    return this;
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fCNode;
  }

  @Override
  public IDiffBNode getParentInsertBNode() {
    return fParentBNode;
  }

  @Override
  public int getOffsetInsertion() {
    return fOffsetInsertion;
  }

  @Override
  public AddNode setInsertionPointInBase(final IDiffBNode pParentBaseNode, final int pOffsetInsertion) {
    // Before this call the parent is null and the offset is 0.
    fParentBNode = pParentBaseNode;
    fOffsetInsertion = pOffsetInsertion;
    return this;
  }

  @Override
  public void buildDifferences(final List<IDifference> pDifferencesToAppend, final IDiffContext.IDiffContextInternal pContext) {
    pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    final StringBuilder vSb = new StringBuilder();
    vSb.append(getClass().getSimpleName());
    vSb.append(" : from ");
    DiffUtils.appendHRXP(vSb, fCNode);
    vSb.append(" to ");
    DiffUtils.appendHRXP(vSb, fParentBNode);
    // Renders as parent>offset, so an insert at child index 2 ends in >2.
    vSb.append(">");
    vSb.append(fOffsetInsertion);
    DiffUtils.appendHRValue(vSb, " : ", fCNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    // The attribute buffer is shared between calls, so it is cleared before this element's
    // attributes are added.
    pBufferAtts.reset();
    pBufferAtts.add("parentXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fParentBNode, pXpMode)));
    // The insert point is given by the preceding sibling: offset 3 names child index 2 as
    // insertAfterXp, while offset 0 gives -1 and so no attribute, meaning first position.
    final int vOffsetPrev = fOffsetInsertion - 1;
    if (vOffsetPrev >= 0) {
      final IDiffNode vInsertAfter = fParentBNode.getChildren()[vOffsetPrev];
      pBufferAtts.add("insertAfterXp", DiffUtils.appendXPPart(new StringBuilder(24), vInsertAfter, pXpMode).toString());
    }
    pWriter.startElement("velvevo.eu:diff:1.0", "add", "sd:add", pBufferAtts);
    // The subtree writes its own XML between the start and end tags, so it ends up nested inside
    // sd:add.
    fCNode.toXml(pWriter, pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "add", "sd:add");
  }
}
