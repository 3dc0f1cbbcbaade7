package eu.velvevo.diff.bcd.difference;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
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
 * Classe concrète d'implémentation de l'ajout d'un nouveau noeud en remplacement d'un noeud de la base.<br>
 * La différence est sérialisée sous la forme d'un ajout suivi d'une suppression.
 *
 */
public class AddRemoveNodes extends SimilResultAbstract implements IDifference.IAddNode, IDifference.IRemoveNode {

  /**
   * Le noeud de base à supprimer
   */
  protected IDiffBNode fRemovedBNode;

  /**
   * La partie d'arbre à ajouter en remplacement
   */
  protected IDiffCNode fAddedCNode;

  /**
   * Construit une nouvelle différence entre un noeud à remplacer et une partie de sous arbre
   *
   * @param pBNodeToRemove Le noeud de base à supprimer
   * @param pCNodeToReplace La partie d'arbre à ajouter en remplacement
   */
  public AddRemoveNodes(final IDiffBNode pBNodeToRemove, final IDiffCNode pCNodeToReplace) {
    fRemovedBNode = pBNodeToRemove;
    fAddedCNode = pCNodeToReplace;
  }

  @Override
  public IDiffBNode getBNodeToRemove() {
    return fRemovedBNode;
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fAddedCNode;
  }

  @Override
  public int getOffsetInsertion() {
    // The insertion point is defined by the removed node, so the offset is always reported as 0.
    return 0;
  }

  @Override
  public IDiffBNode getParentInsertBNode() {
    // The new subtree goes under the parent of the removed node.
    return fRemovedBNode.getBParent();
  }

  @Override
  public IDifference.IAddNode setInsertionPointInBase(final IDiffBNode pParentBaseNode, final int pOffsetInsertion) {
    // The insertion point is bound to the removed node and cannot be set here; any call throws.
    throw new ScException("InsertionPointInBase in AddRemoveNodes differnce can not be moved");
  }

  @Override
  public void buildDifferences(final List<IDifference> pDifferencesToAppend, final IDiffContext.IDiffContextInternal pContext) {
    pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    final StringBuilder vSb = new StringBuilder();
    vSb.append(getClass().getSimpleName());
    vSb.append(" : add from ");
    DiffUtils.appendHRXP(vSb, fAddedCNode);
    vSb.append(" remove ");
    DiffUtils.appendHRXP(vSb, fRemovedBNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    pBufferAtts.reset();
    // The add is written before the remove: insertAfterXp points at the removed node's previous
    // sibling, so the new subtree lands where the removed node was. With no previous sibling it is
    // inserted first.
    pBufferAtts.add("parentXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fRemovedBNode.getParent(), pXpMode)));
    final IDiffNode vPrev = fRemovedBNode.getPrevSibling();
    if (vPrev != null) {
      pBufferAtts.add("insertAfterXp", DiffUtils.appendXPPart(new StringBuilder(24), vPrev, pXpMode).toString());
    }
    pWriter.startElement("velvevo.eu:diff:1.0", "add", "sd:add", pBufferAtts);
    fAddedCNode.toXml(pWriter, pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "add", "sd:add");
    // Ajout de la suppression du noeud
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fRemovedBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", "rem", "sd:rem", pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "rem", "sd:rem");
  }

  /**
   * Calcul les scores quantitatifs de la différence
   */
  public AddRemoveNodes autoComputeScores(final IDiffContext.IDiffContextInternal pContext) {
    // Scores both sides: removes from the whole base node, adds from the whole copied subtree.
    setNewScores(0, fRemovedBNode.getTotalScore(pContext), 0, fAddedCNode.getTotalScore(pContext));
    return this;
  }
}
