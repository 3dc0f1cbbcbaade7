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

import java.util.List;

/**
 * Classe concrète d'implémentation d'un remplacement de noeud de la base par un nouveau noeud.
 *
 */
public class ReplaceNode extends SimilResultAbstract implements IDifference.IReplaceNode {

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
  public ReplaceNode(final IDiffBNode pBNodeToRemove, final IDiffCNode pCNodeToReplace) {
    fRemovedBNode = pBNodeToRemove;
    fAddedCNode = pCNodeToReplace;
  }

  /**
   * Calcul les scores quantitatifs de la différence
   */
  public ReplaceNode autoComputeScores(final IDiffContext.IDiffContextInternal pContext) {
    // Scores like a removal plus an addition: removes from the base node total, adds from the
    // copied subtree total.
    setNewScores(0, fRemovedBNode.getTotalScore(pContext), 0, fAddedCNode.getTotalScore(pContext));
    return this;
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fAddedCNode;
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
    vSb.append(" by ");
    DiffUtils.appendHRXP(vSb, fAddedCNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fRemovedBNode, pXpMode)));
    // Content written inside replace becomes the replacement for the node at nodeXp.
    pWriter.startElement("velvevo.eu:diff:1.0", "replace", "sd:replace", pBufferAtts);
    // Pour un noeud de type 2, sa sérialisation est portée par un élément attrHolder
    if (fAddedCNode.getType() == 2) {
      pBufferAtts.reset();
      fAddedCNode.toXml(pWriter, pBufferAtts);
      pWriter.startElement("velvevo.eu:diff:1.0", "attrHolder", "sd:attrHolder", pBufferAtts);
      pWriter.endElement("velvevo.eu:diff:1.0", "attrHolder", "sd:attrHolder");
    } else {
      fAddedCNode.toXml(pWriter, pBufferAtts);
    }
    pWriter.endElement("velvevo.eu:diff:1.0", "replace", "sd:replace");
  }
}
