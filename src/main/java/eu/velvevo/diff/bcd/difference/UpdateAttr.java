/*
 * Describes an attribute change on a base element in one of three shapes. It is an addition when
 * no base attribute is given, a removal when no copy attribute is given, or a value or name change
 * when both are. The static toHumanReadable and toXmlB2C hold the rendering logic, can be called
 * without an instance, and the instance overrides pass them the stored fields. The add and remove
 * views come from the same null tests, and the insertion point cannot be moved.
 */
package eu.velvevo.diff.bcd.difference;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

/**
 * Implements both the add and the remove views, so one entry can act as either depending on which
 * attribute is null.
 */
public class UpdateAttr implements IDifference.IUpdateAttr, IDifference.IRemoveNode, IDifference.IAddNode {
  protected IDiffBNode fBElement;
  protected IDiffBNode fBAttr;
  protected IDiffCNode fCAttr;

  static public String toHumanReadable(final IDiffBNode pBElement, final IDiffBNode pBAttr, final IDiffCNode pCAttr) {
    final StringBuilder vSb = new StringBuilder();
    vSb.append(UpdateAttr.class.getSimpleName());
    vSb.append(" : ");
    DiffUtils.appendHRXP(vSb, pBElement);
    // A null base attribute means an addition and a null copy attribute means a removal. Otherwise
    // the old and new name='value' pairs are shown joined by an arrow.
    if (pBAttr == null) {
      vSb.append(" : Added : ").append(pCAttr.getQName()).append("='").append(pCAttr.getValue()).append("'");
    } else if (pCAttr == null) {
      vSb.append(" : Removed : ").append(pBAttr.getQName()).append("='").append(pBAttr.getValue()).append("'");
    } else {
      vSb.append(" : Changed : ");
      vSb.append(pBAttr.getQName()).append("='").append(pBAttr.getValue()).append("'");
      vSb.append(" -> ");
      vSb.append(pCAttr.getQName()).append("='").append(pCAttr.getValue()).append("'");
    }
    return vSb.toString();
  }

  static public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final IDiffBNode pBElement, final IDiffBNode pBAttr, final IDiffCNode pCAttr) throws Exception {
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), pBElement, pXpMode)));
    if (pBAttr != null) {
      pBufferAtts.add("lName", pBAttr.getLName());
      pBufferAtts.add("ns", pBAttr.getNs());
      if (pCAttr != null) {
        // New name fields are written only if the local name or namespace differ, compared by
        // reference with !=.
        if (pBAttr.getLName() != pCAttr.getLName() || pBAttr.getNs() != pCAttr.getNs()) {
          pBufferAtts.add("newQName", pCAttr.getQName());
          pBufferAtts.add("newNs", pCAttr.getNs());
        }
      }
    } else if (pCAttr != null) {
      pBufferAtts.add("newQName", pCAttr.getQName());
      pBufferAtts.add("newNs", pCAttr.getNs());
    }
    // value is written only for additions and changes, so its absence marks a removal.
    if (pCAttr != null) {
      pBufferAtts.add("value", pCAttr.getValue());
    }
    pWriter.startElement("velvevo.eu:diff:1.0", "attr", "sd:attr", pBufferAtts);
    pWriter.endElement("velvevo.eu:diff:1.0", "attr", "sd:attr");
  }
  
  /**
   * Leaves the base attribute null, so this constructor always builds an addition.
   */
  public UpdateAttr(final IDiffBNode pBElement, final IDiffCNode pCAttr) {
    fBElement = pBElement;
    fCAttr = pCAttr;
  }

  public UpdateAttr(final IDiffBNode pBElement, final IDiffBNode pBAttr, final IDiffCNode pCAttr) {
    fBElement = pBElement;
    fBAttr = pBAttr;
    fCAttr = pCAttr;
  }

  @Override
  public IDiffBNode getBElt() {
    return fBElement;
  }

  @Override
  public IDiffBNode getBAttr() {
    return fBAttr;
  }

  @Override
  public IDiffCNode getCAttr() {
    return fCAttr;
  }
  
  @Override
  public String toHumanReadable() {
    return toHumanReadable(fBElement, fBAttr, fCAttr);
  }

  @Override
  public void toXmlB2C(final ISerializerHandler pWriter, final SaxAttributes pBufferAtts, final IDifference.EXpMode pXpMode, final Object... pOptions) throws Exception {
    toXmlB2C(pWriter, pBufferAtts, pXpMode, fBElement, fBAttr, fCAttr);    
  }

  @Override
  public IDiffCNode getCNodeToAdd() {
    return fBAttr == null ? fCAttr : null;
  }

  @Override
  public IDiffBNode getParentInsertBNode() {
    return fBAttr == null ? fBElement : null;
  }

  @Override
  public int getOffsetInsertion() {
    // No child offset applies to attributes, so -1 is returned in every case.
    return -1;
  }

  @Override
  public IDifference.IAddNode setInsertionPointInBase(final IDiffBNode pParentBaseNode, final int pOffsetInsertion) {
    throw new ScException("Not allowed");
  }

  @Override
  public IDiffBNode getBNodeToRemove() {
    // Returns the base attribute only for a removal; additions and changes give null.
    return fCAttr == null ? fBAttr : null;
  }

}
