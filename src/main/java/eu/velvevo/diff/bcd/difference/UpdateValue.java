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
 * Classe concrète d'implémentation d'une édition de valeur
 *
 */
public class UpdateValue extends SimilResultAbstract implements IDifference.IUpdateValue {

  /**
   * Noeud en base ayant changé de valeur
   */
  protected IDiffBNode fTextBNode;

  /**
   * Le noeud copie contenant la nouvelle valeur du noeud de base
   */
  protected IDiffCNode fTextCNode;

  /**
   * Construit une nouvelle différence d'édition de valeur
   *
   * @param pTextBNode Noeud en base ayant changé de valeur
   * @param pTextCNode Le noeud copie contenant la nouvelle valeur du noeud de base
   */
  public UpdateValue(final IDiffBNode pTextBNode, final IDiffCNode pTextCNode) {
    // Both nodes must be non-null: getNewText and serialization read the copy value, and the path
    // comes from the base node.
    fTextBNode = pTextBNode;
    fTextCNode = pTextCNode;
  }

  @Override
  public IDiffBNode getBNodeText() {
    return fTextBNode;
  }

  @Override
  public String getNewText() {
    return fTextCNode.getValue();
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
    DiffUtils.appendHRXP(vSb, fTextBNode);
    // Prints the old base value followed by the new value, giving " : old -> new".
    DiffUtils.appendHRValue(vSb, " : ", fTextBNode);
    DiffUtils.appendHRValue(vSb, " -> ", fTextCNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fTextBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", "val", "sd:val", pBufferAtts);
    // The new text is written as character content of val, not as an attribute.
    pWriter.characters(fTextCNode.getValue());
    pWriter.endElement("velvevo.eu:diff:1.0", "val", "sd:val");
  }
}
