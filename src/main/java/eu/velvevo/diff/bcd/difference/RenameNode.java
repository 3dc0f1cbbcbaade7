package eu.velvevo.diff.bcd.difference;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.List;

/**
 * Classe concrète d'implémentation d'un renommage de noeud
 *
 */
public class RenameNode implements IDifference.IRenameNode {

  /**
   * Le noeud de base à renommer
   */
  protected IDiffBNode fBNode;

  /**
   * Le noeud copie contenant le nouveau nom en remplacement
   */
  protected IDiffCNode fCNode;

  /**
   * Construit une nouvelle différence de renommage de noeud
   *
   * @param pBNode Le noeud de base à renommer
   * @param pCNode Le noeud copie contenant le nouveau nom en remplacement
   */
  public RenameNode(final IDiffBNode pBNode, final IDiffCNode pCNode) {
    // Only the name is taken from pCNode; its children and value are not serialized by this
    // difference.
    fBNode = pBNode;
    fCNode = pCNode;
  }

  @Override
  public IDiffBNode getBNodeToRename() {
    return fBNode;
  }

  @Override
  public IDiffCNode getRenamedCNode() {
    return fCNode;
  }

  /**
   * Not marked as an override but appends itself like the other differences.
   */
  public void buildDifferences(final List<IDifference> pDifferencesToAppend, final IDiffContext.IDiffContextInternal pContext) {
    pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    final StringBuilder vSb = new StringBuilder();
    vSb.append(getClass().getSimpleName());
    vSb.append(" : ");
    DiffUtils.appendHRXP(vSb, fBNode);
    vSb.append(" by ");
    DiffUtils.appendHRXP(vSb, fCNode);
    return vSb.toString();
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode)));
    // newQName is always written, while newNs is added only when the copy node has a namespace.
    pBufferAtts.add("newQName", fCNode.getQName());
    if (fCNode.getNs() != null) {
      pBufferAtts.add("newNs", fCNode.getNs());
    }
    pWriter.startElement("velvevo.eu:diff:1.0", "rename", "sd:rename", pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "rename", "sd:rename");
  }
}
