/*
 * Represents a change to a text value between a base node and a candidate node, as a list of
 * character-level edits that can be rendered as text or as XML. The edits are either given to the
 * constructor or computed lazily from a StringDiff the first time buildDifferences runs. fDeltas
 * stays null until then, so with the StringDiff constructor buildDifferences must be called before
 * getDeltas, toHumanReadable or toXmlB2C.
 */
package eu.velvevo.diff.bcd.difference;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultAbstract;
import eu.velvevo.diff.bcd.utils.StringDiff;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.LinkedList;
import java.util.List;

public class UpdateValueDelta extends SimilResultAbstract implements IDifference.IUpdateValueDelta {
  
  protected IDiffBNode fTextBNode;
  protected IDiffCNode fTextCNode;
  /**
   * Null when built from a StringDiff, until buildDifferences fills it.
   */
  protected LinkedList<StringDiff.Diff> fDeltas;
  /**
   * Only set by the second constructor; it is used once to compute fDeltas.
   */
  protected StringDiff fStringDiff;
  
  public UpdateValueDelta(IDiffBNode pTextBNode, IDiffCNode pTextCNode, LinkedList<StringDiff.Diff> pDeltas) {
    assert pTextBNode != null && pTextCNode != null && pDeltas != null;
    fTextBNode = pTextBNode;
    fTextCNode = pTextCNode;
    fDeltas = pDeltas;
  }
  
  public UpdateValueDelta(IDiffBNode pTextBNode, IDiffCNode pTextCNode, StringDiff pStringDiff) {
    assert pTextBNode != null && pTextCNode != null && pStringDiff != null;
    fTextBNode = pTextBNode;
    fTextCNode = pTextCNode;
    fStringDiff = pStringDiff;
  }

  @Override
  public IDiffBNode getBNodeText() {
    return fTextBNode;
  }

  @Override
  public List<StringDiff.Diff> getDeltas() {
    return fDeltas;
  }
  
  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    if (fDeltas == null) {
      // Diffs the base value against the candidate value, then simplifies the resulting list in
      // place; the null check keeps this from running a second time.
      fDeltas = fStringDiff.diff_main(fTextBNode.getValue(), fTextCNode.getValue());
      fStringDiff.diff_cleanupSemantic(fDeltas);
    }
    // The whole value change is reported as this single difference.
    pDifferencesToAppend.add(this);
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder();
    vSb.append(this.getClass().getSimpleName()).append(" : ");
    DiffUtils.appendHRXP(vSb, fTextBNode);
    vSb.append(" : ");
    for (StringDiff.Diff vDelta : fDeltas) {
      switch (vDelta.operation) {
      case EQUAL:
        vSb.append(vDelta.text);
        break;
      case DELETE:
        vSb.append("[-[");
        vSb.append(vDelta.text);
        vSb.append("]-]");
        break;
      case INSERT:
        vSb.append("[+[");
        vSb.append(vDelta.text);
        vSb.append("]+]");
        break;
      }
      // The length is checked only after a whole delta has been appended, so the text can run past
      // 512 by one delta: 500 characters followed by a 100-character insert gives 600 characters
      // and then "...".
      if (vSb.length() > 512) {
        vSb.append("...");
        break;
      }
    }
    return vSb.toString();
  }
  
  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object... pOptions) throws Exception {    
    // The attribute buffer is shared by every element written here, so it is cleared before each
    // use.
    pBufferAtts.reset();
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fTextBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", "delta",  "sd:delta", pBufferAtts);
    // Offset into the base text: EQUAL and DELETE advance it, INSERT does not, because inserted
    // text is absent from the base. For EQUAL "ab", DELETE "cd", INSERT "x", this writes del
    // start=2 end=4, then ins start=4.
    int vOffset = 0;
    for (StringDiff.Diff vDelta : fDeltas) {
      switch (vDelta.operation) {
      case EQUAL:
        vOffset += vDelta.text.length();
        break;
      case DELETE:
        pBufferAtts.reset();
        pBufferAtts.add("start", Integer.toString(vOffset));
        vOffset += vDelta.text.length();
        pBufferAtts.add("end", Integer.toString(vOffset));
        pWriter.startElement("velvevo.eu:diff:1.0", "del",  "sd:del", pBufferAtts);
        pWriter.endElement("velvevo.eu:diff:1.0", "del",  "sd:del");
        break;
      case INSERT:
        pBufferAtts.reset();
        pBufferAtts.add("start", Integer.toString(vOffset));
        pWriter.startElement("velvevo.eu:diff:1.0", "ins",  "sd:ins", pBufferAtts);
        pWriter.characters(vDelta.text);
        pWriter.endElement("velvevo.eu:diff:1.0", "ins",  "sd:ins");
        break;
      }
    }
    pWriter.endElement("velvevo.eu:diff:1.0", "delta",  "sd:delta");
  }
}
