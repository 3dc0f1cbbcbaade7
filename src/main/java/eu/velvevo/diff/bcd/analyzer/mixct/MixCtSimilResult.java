/*
 * Records how a mixed-content element from B compares with one from C as a chain of diff entries,
 * then turns that chain into a difference list, a human-readable string and B2C XML. Each on*
 * callback appends one entry through append, in call order. An open inline element takes every
 * later entry as a child until its matching C end arrives. The end callbacks look back through the
 * chain to pair each end with its start and to decide whether a B end tag moved, which adjusts the
 * scores. buildDifferences has to run before toHumanReadable or toXmlB2C can show nested
 * sub-differences, because those lists are only filled there.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.analyzer.EltSimilResult;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Résultat de similarité d'un contenu mixte (MixCt). <br>
 * 
 * Les diffs sont stockés dans une liste chaînée de {@link DiffAbstract} <br>
 * 
 * Sortie Xml B2C
 * 
 */
public class MixCtSimilResult extends EltSimilResult implements IMixCtSimilResult, IDifference.IUpdateMixCt {

  /**
   * First @see DiffAbstract
   */
  protected DiffAbstract fFirstDiff;

  /**
   * Last @see DiffAbstract
   */
  protected DiffAbstract fLastDiff;

  /**
   * May be null. Obtained with {@link MixCtAnalyzer#getExtraNodeShownFilter()};
   */
  protected IDiffNodeFilter fExtraNodeShownFilter;

  /**
   * True only for the exact classes EndBInlineElt and EndCInlineElt, so subclasses of them would
   * not count. It is used to check that nothing but closing tags lies between two points of the
   * chain.
   */
  protected static boolean isEnd(DiffAbstract pDiff) {
    return pDiff.getClass() == EndBInlineElt.class || pDiff.getClass() == EndCInlineElt.class;
  }

  /**
   * Base of every entry in the singly linked diff chain: fNext links siblings, and InlineEltAdd
   * and InlineEltSimil also hold a nested child chain. buildDifferences returns whether the entry
   * carries a change, and the default true covers deletions, insertions, and added or removed
   * nodes.
   */
  protected static abstract class DiffAbstract {
    /**
     * Diff suivant dans la liste. Les diffs :
     * 
     * - TextSimil parametre: BNode, start et longueur
     * 
     * - TextDel parametre: BNode, start et fin "sd:mcDel"
     * 
     * - InlineEltSimil startB startC
     * 
     * - InlineEltAdd startC wrapper "sd:mcWrap"
     * 
     * - InlineEltRemove startB "sd:mcUnwrapStart"
     * 
     * - EndCInlineElt endC, ferme "sd:mcWrap" si InlineEltAdd
     * 
     * - EndBInlineElt endB "sd:mcUnwrapEnd" , "sd:mcMoveEnd"
     * 
     * - TextIns parametre: CNode, start et fin "sd:mcIns"
     * 
     * - ExtraNodeSimil parametre: CNode, sous-diffs
     * 
     * - ExtraNodeAdd parametre: CNode
     * 
     * - ExtraNodeRemove parametre: BNode
     */
    protected DiffAbstract fNext;

    /**
     * Appends this entry's inline notation, such as [-[...]-] for removed and [+[...]+] for added
     * content; containers also write their children here.
     */
    protected abstract void toHR(StringBuilder pSb);

    /**
     * Appends detailed sub-differences after the inline notation; this does nothing unless an
     * entry holds its own list of differences.
     */
    protected void toHROtherDiffs(StringBuilder pSb){
    }

    /**
     * pBufferAtts is one buffer shared by all entries, so each entry that emits attributes resets
     * it before adding its own.
     */
    public abstract void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception;

    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      return true;
    }

    /**
     * Links pDiff as the next sibling and returns it as the new tail kept by append; InlineEltAdd
     * overrides this to nest entries instead.
     */
    protected DiffAbstract appendDiff(DiffAbstract pDiff){
      fNext = pDiff;
      return pDiff;
    }

    @Override
    public String toString() {
      // Gives the same inline notation as toHR, for this entry alone.
      StringBuilder vSb = new StringBuilder();
      toHR(vSb);
      return vSb.toString();
    }
  }

  /**
   * Unchanged text run of a B text node, stored as start offset plus length rather than start and
   * end. For example, start 2 with length 3 covers characters 2 to 4, the same span as a TextDel
   * with start 2 and end 5.
   */
  public static class TextSimil extends DiffAbstract {
    protected IDiffBNode fBNode;
    protected int fStartOffset;
    protected int fLength;

    public TextSimil(IDiffBNode pBNode, int pStartOffset, int pLength) {
      fBNode = pBNode;
      fStartOffset = pStartOffset;
      fLength = pLength;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append(fBNode.getValue(), fStartOffset, fStartOffset + fLength);
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // Equal text is written as plain characters, with no diff markup.
      pWriter.characters(fBNode.getValue().substring(fStartOffset, fStartOffset + fLength));
    }

    /**
     * Returns false so that unchanged text alone never causes the mixed-content result to be
     * reported.
     */
    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      // Hors sujet !
      return false;
    }
  }

  /**
   * Deleted B text from fStartOffset inclusive to fEndOffset exclusive. It is not static because
   * the path it writes is computed relative to the enclosing result's fBNode.
   */
  public class TextDel extends DiffAbstract {
    protected IDiffBNode fTextBNode;
    protected int fStartOffset;
    protected int fEndOffset;

    public TextDel(IDiffBNode pBNode, int pStartOffset, int pEndOffset) {
      fTextBNode = pBNode;
      fStartOffset = pStartOffset;
      fEndOffset = pEndOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      pSb.append(fTextBNode.getValue(), fStartOffset, fEndOffset);
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // Reset first, because the shared buffer may still hold attributes written by the previous
      // entry.
      pBufferAtts.reset();
      // nodeXp is the path of the text node relative to the result's B element, in the requested
      // XPath mode.
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), fBNode, fTextBNode, pXpMode)));
      pBufferAtts.add("start", Integer.toString(fStartOffset));
      pBufferAtts.add("end", Integer.toString(fEndOffset));
      // The sd:mcDel element is empty: the deleted characters are not written, only the node path
      // and the two offsets.
      pWriter.startElement("velvevo.eu:diff:1.0", "mcDel", "sd:mcDel", pBufferAtts);
      pWriter.endElement("velvevo.eu:diff:1.0", "mcDel", "sd:mcDel");
    }

  }

  /**
   * Inserted C text from fStartOffset inclusive to fEndOffset exclusive. Unlike TextDel, the
   * inserted characters themselves are written, so no path is needed and the class can be static.
   */
  public static class TextIns extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected int fStartOffset;
    protected int fEndOffset;

    public TextIns(IDiffCNode pCNode, int pStartOffset, int pEndOffset) {
      fCNode = pCNode;
      fStartOffset = pStartOffset;
      fEndOffset = pEndOffset;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      pSb.append(fCNode.getValue(), fStartOffset, fEndOffset);
      pSb.append("]+]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pWriter.startElement("velvevo.eu:diff:1.0", "mcIns", "sd:mcIns", pBufferAtts);
      pWriter.characters(fCNode.getValue().substring(fStartOffset, fEndOffset));
      pWriter.endElement("velvevo.eu:diff:1.0", "mcIns", "sd:mcIns");
    }
  }

  /**
   * Extra node present on both sides, with fSimilResult as its nested comparison. fSubDiffs stays
   * null until buildDifferences finds an imperfect match.
   */
  public static class ExtraNodeSimil extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected IDiffSimilResult fSimilResult;
    protected List<IDifference> fSubDiffs;

    public ExtraNodeSimil(IDiffCNode pCNode, IDiffSimilResult pResult) {
      fCNode = pCNode;
      fSimilResult = pResult;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append(fCNode.toString());
    }

    @Override
    protected void toHROtherDiffs(StringBuilder pSb){
      if (fSubDiffs != null){
        for (IDifference vDiff : fSubDiffs){
          if (pSb.length() > 0){
            pSb.append("\n");
          }
          pSb.append(vDiff.toHumanReadable());
        }
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // A perfect match copies the C node as it is. Otherwise the node is rebuilt so that its
      // sub-differences sit right after its start tag, before its children.
      if (!DiffUtils.isPerfectMatch(fSimilResult)){
        pBufferAtts.reset();
        // The attributes are given the writer and the reset shared buffer, and the start tag is
        // then started with that same buffer.
        for (IDiffNode vAttr : fCNode.getAttributes()){
          vAttr.toXml(pWriter, pBufferAtts);
        }
        pWriter.startElement(fCNode.getNs(), fCNode.getLName(), fCNode.getQName(), pBufferAtts);
        // fSubDiffs is still null if buildDifferences has not run; in that case only the C
        // attributes and children are written.
        if (fSubDiffs != null){
          for (IDifference vDiff : fSubDiffs){
            vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
          }
        }
        for (IDiffNode vCh : fCNode.getChildren()){
          vCh.toXml(pWriter, pBufferAtts);
        }
        pWriter.endElement(fCNode.getNs(), fCNode.getLName(), fCNode.getQName());
      } else{
        fCNode.toXml(pWriter, pBufferAtts);
      }
    }

    /**
     * Sub-differences go into this entry's own list, not into pDifferencesToAppend, so they come
     * out nested under the mixed-content result.
     */
    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      boolean vHasDiff = !DiffUtils.isPerfectMatch(fSimilResult);
      if (vHasDiff){
        fSubDiffs = new ArrayList<>();
        fSimilResult.buildDifferences(fSubDiffs, pContext);
      }
      return vHasDiff;
    }
  }

  /**
   * C node inserted whole. It is not static because it reads the enclosing result's display
   * filter.
   */
  public class ExtraNodeAdd extends DiffAbstract {
    protected IDiffCNode fCNodeToAdd;

    public ExtraNodeAdd(IDiffCNode pCNode) {
      fCNodeToAdd = pCNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      pSb.append(fCNodeToAdd.toString());
      pSb.append("]+]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      // When a filter exists and does not accept the node, the node is wrapped in sd:add. With no
      // filter, or when the filter accepts it, it is wrapped in sd:mcIns.
      if (MixCtSimilResult.this.fExtraNodeShownFilter != null && MixCtSimilResult.this.fExtraNodeShownFilter.acceptNode(fCNodeToAdd) != IDiffNodeFilter.EFilterResult.accept){
        pWriter.startElement("velvevo.eu:diff:1.0", "add", "sd:add", pBufferAtts);
        fCNodeToAdd.toXml(pWriter, pBufferAtts);
        pWriter.endElement("velvevo.eu:diff:1.0", "add", "sd:add");
      } else{
        pWriter.startElement("velvevo.eu:diff:1.0", "mcIns", "sd:mcIns", pBufferAtts);
        fCNodeToAdd.toXml(pWriter, pBufferAtts);
        pWriter.endElement("velvevo.eu:diff:1.0", "mcIns", "sd:mcIns");
      }
    }
  }

  /**
   * B node removed whole; only its path relative to the result's B element is written.
   */
  public class ExtraNodeRemove extends DiffAbstract {
    protected IDiffBNode fBNodeToRem;

    public ExtraNodeRemove(IDiffBNode pBNode) {
      fBNodeToRem = pBNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      pSb.append(fBNodeToRem.toString());
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), fBNode, fBNodeToRem, pXpMode)));
      // Same choice as in ExtraNodeAdd: sd:rem when a filter exists and rejects the node, and
      // sd:mcDel otherwise.
      if (MixCtSimilResult.this.fExtraNodeShownFilter != null && MixCtSimilResult.this.fExtraNodeShownFilter.acceptNode(fBNodeToRem) != IDiffNodeFilter.EFilterResult.accept){
        pWriter.startElement("velvevo.eu:diff:1.0", "rem", "sd:rem", pBufferAtts);
        pWriter.endElement("velvevo.eu:diff:1.0", "rem", "sd:rem");
      } else{
        pWriter.startElement("velvevo.eu:diff:1.0", "mcDel", "sd:mcDel", pBufferAtts);
        pWriter.endElement("velvevo.eu:diff:1.0", "mcDel", "sd:mcDel");
      }
    }
  }

  /**
   * Inline element added in C. Every entry appended while it is open goes into its child chain.
   * Its matching EndCInlineElt becomes its next sibling, not a child, and closes the tags this
   * entry opens.
   */
  public static class InlineEltAdd extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected DiffAbstract fFirstChildDiff;
    protected DiffAbstract fLastChildDiff;

    public InlineEltAdd(IDiffCNode pCNode) {
      fCNode = pCNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[+[");
      DiffUtils.appendHROpenTag(pSb, fCNode);
      pSb.append("]+]");
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        vDiff.toHR(pSb);
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      // sd:mcWrap is started with the just-reset, empty buffer. The C element's attributes then
      // pass through that same buffer before the element's own start tag.
      pWriter.startElement("velvevo.eu:diff:1.0", "mcWrap", "sd:mcWrap", pBufferAtts);
      for (IDiffNode vAttr : fCNode.getAttributes()){
        vAttr.toXml(pWriter, pBufferAtts);
      }
      pWriter.startElement(fCNode.getNs(), fCNode.getLName(), fCNode.getQName(), pBufferAtts);
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
      }
      // Les éléments ouverts ici sont fermés par l'EndCInlineElt correspondant
    }

    /**
     * Child results are ignored because an added element is always a change. Each child still runs
     * so that nested entries fill their own lists.
     */
    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        vDiff.buildDifferences(pDifferencesToAppend, pContext);
      }
      return true;
    }

    /**
     * Returns the tail the caller should keep: the EndC once it closes this element, otherwise
     * this element, which stays the tail while it is open. Example with the calls add a, add b,
     * text, end b, end a: b becomes a's child and the text b's child. end b passes through a to b
     * and becomes b's sibling inside a. end a then closes a.
     */
    @Override
    protected DiffAbstract appendDiff(DiffAbstract pDiff){
      // Only an EndC for this same C node closes this element. An EndC for a deeper element fails
      // the test and is passed down the child chain.
      if (fNext == null && pDiff.getClass() == EndCInlineElt.class && fCNode == ((EndCInlineElt)pDiff).fCNode){
        // On est à la racine de cet InlineEltAdd et on voit le EndC correspondant
        fNext = pDiff;
        return pDiff;
      }else{
        // On ajoute a la dernière des children (on ajoute a l'interieur)
        if (fFirstChildDiff == null){
          fLastChildDiff = pDiff;
          fFirstChildDiff = pDiff;
        }else{
          // The child's return value becomes the new last child, so a nested element that has just
          // closed is replaced by its EndC as the inner tail.
          fLastChildDiff = fLastChildDiff.appendDiff(pDiff);
        }
        return this;
      }
    }

    /**
     * Depth-first search of the children for the start entry of pBNode, entering nested
     * InlineEltAdd and InlineEltSimil entries; returns null if none is found.
     */
    protected IStartBInlineElt lookForStartBNode(IDiffBNode pBNode){
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        if (vDiff instanceof IStartBInlineElt && ((IStartBInlineElt)vDiff).getBNode() == pBNode){
          return (IStartBInlineElt)vDiff;
        }else if (vDiff instanceof InlineEltAdd){
          IStartBInlineElt vStartBInlineElt = ((InlineEltAdd)vDiff).lookForStartBNode(pBNode);
          if (vStartBInlineElt != null){
            return vStartBInlineElt;
          }
        }
      }
      return null;
    }

    /**
     * True when pEndBInline is among this element's children and only end markers follow it,
     * either directly or at the tail of a nested inline element that is itself followed only by
     * end markers. Example: children text then EndB gives true; children EndB then text gives
     * false.
     */
    protected boolean isEndBInThisEndC(EndBInlineElt pEndBInline){
      for (DiffAbstract vNext = fFirstChildDiff; vNext != null; vNext = vNext.fNext){
        if (vNext == pEndBInline){
          for (; vNext != null; vNext = vNext.fNext){
            if (!isEnd(vNext)){
              return false;
            }
          }
          return true;
        }else if(vNext instanceof InlineEltAdd){
          // The nested element's own EndC is one of the end markers skipped here. The nested
          // element only qualifies if nothing else follows it at this level.
          DiffAbstract vNext2 = vNext.fNext;
          for (; vNext2 != null && isEnd(vNext2); vNext2 = vNext2.fNext);
          if (vNext2 == null && ((InlineEltAdd)vNext).isEndBInThisEndC(pEndBInline)){
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Implemented by the entries that open a B inline element, so that an EndBInlineElt can be
   * paired with its start.
   */
  protected static interface IStartBInlineElt {
    IDiffBNode getBNode();
  }

  /**
   * Inline element present on both sides. As an InlineEltAdd subclass it nests children the same
   * way, but it writes no sd:mcWrap. fEndBElt is set when the B end arrives, and fAttrsDiffs is
   * set when buildDifferences finds an imperfect match.
   */
  public static class InlineEltSimil extends InlineEltAdd implements IStartBInlineElt {
    protected IDiffBNode fBNode;
    protected EndBInlineElt fEndBElt;
    protected IDiffSimilResult fSimilResult;
    protected List<IDifference> fAttrsDiffs;

    public InlineEltSimil(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pResult) {
      super(pCNode);
      fBNode = pBNode;
      fSimilResult = pResult;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      DiffUtils.appendHROpenTag(pSb, fCNode);
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        vDiff.toHR(pSb);
      }
    }

    @Override
    protected void toHROtherDiffs(StringBuilder pSb){
      if (fAttrsDiffs != null){
        for (IDifference vDiff : fAttrsDiffs){
          if (pSb.length() > 0){
            pSb.append("\n");
          }
          pSb.append(vDiff.toHumanReadable());
        }
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // Same shared-buffer pattern as the added case. The element stays open until the
      // EndCInlineElt that follows this entry.
      pBufferAtts.reset();
      for (IDiffNode vAttr : fCNode.getAttributes()){
        vAttr.toXml(pWriter, pBufferAtts);
      }
      pWriter.startElement(fCNode.getNs(), fCNode.getLName(), fCNode.getQName(), pBufferAtts);
      // Attribute differences are written right after the start tag, ahead of the content.
      if (fAttrsDiffs != null){
        for (IDifference vDiff : fAttrsDiffs){
          vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
        }
      }
      for (DiffAbstract vDiff = fFirstChildDiff; vDiff != null; vDiff = vDiff.fNext){
        vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
      }
    }

    /**
     * Every child is visited even after a change is found, so nested entries fill their lists. The
     * result is true if the attributes differ or any child reports a change.
     */
    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      DiffAbstract vDiff = fFirstChildDiff;
      boolean vHasDiff = !DiffUtils.isPerfectMatch(fSimilResult);
      if (vHasDiff){
        fAttrsDiffs = new ArrayList<>();
        fSimilResult.buildDifferences(fAttrsDiffs, pContext);
      }
      for (; vDiff != null; vDiff = vDiff.fNext){
        if (!vHasDiff){
          vHasDiff = vDiff.buildDifferences(pDifferencesToAppend, pContext);
        }else{
          vDiff.buildDifferences(pDifferencesToAppend, pContext);
        }
      }
      return vHasDiff;
    }

    @Override
    public IDiffBNode getBNode() {
      return fBNode;
    }
  }

  /**
   * Start tag of a B inline element that is gone in C; only its path is written. Later entries
   * become its siblings, not its children.
   */
  public class InlineEltRemove extends DiffAbstract implements IStartBInlineElt {
    protected IDiffBNode fInlineBNode;

    public InlineEltRemove(IDiffBNode pBNode) {
      fInlineBNode = pBNode;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      pSb.append("[-[");
      DiffUtils.appendHROpenTag(pSb, fInlineBNode);
      pSb.append("]-]");
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      pBufferAtts.reset();
      pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), fBNode, fInlineBNode, pXpMode)));
      pWriter.startElement("velvevo.eu:diff:1.0", "mcUnwrapStart", "sd:mcUnwrapStart", pBufferAtts);
      pWriter.endElement("velvevo.eu:diff:1.0", "mcUnwrapStart", "sd:mcUnwrapStart");
    }

    @Override
    public IDiffBNode getBNode() {
      return fInlineBNode;
    }
  }

  /**
   * unchanged means the B end stays with its start, moved means it closes at another place, and
   * removed means its start was removed.
   */
  protected static enum EEndBInlineEltStatus {
    unchanged, moved, removed
  }

  /**
   * Closing tag of a B inline element. fStatus stays null until onEndBInlineElt or evalMoveBEnd
   * sets it.
   */
  public class EndBInlineElt extends DiffAbstract {
    protected IDiffBNode fEndBNode;
    protected IStartBInlineElt fStartElt;
    protected EEndBInlineEltStatus fStatus;

    public EndBInlineElt(IDiffBNode pBNode, IStartBInlineElt pStartElt) {
      fEndBNode = pBNode;
      fStartElt = pStartElt;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      // A null status means the move check has not run yet, for example when the B end arrived
      // before the C end.
      if (fStatus == null){
        pSb.append("]EndBInlineElt not computed]");
        return;
      }
      switch (fStatus) {
        case removed:
          pSb.append("[-[");
          DiffUtils.appendHRCloseTag(pSb, fEndBNode);
          pSb.append("]-]");
          break;
        case moved:
          pSb.append("[~[");
          DiffUtils.appendHRCloseTag(pSb, fEndBNode);
          pSb.append("]~]");
        default:
          break;
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // An unchanged end writes nothing, since the element closes at the same place in both
      // versions.
      switch (fStatus) {
        case removed:
          pBufferAtts.reset();
          pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), fBNode, fEndBNode, pXpMode)));
          pWriter.startElement("velvevo.eu:diff:1.0", "mcUnwrapEnd", "sd:mcUnwrapEnd", pBufferAtts);
          pWriter.endElement("velvevo.eu:diff:1.0", "mcUnwrapEnd", "sd:mcUnwrapEnd");
          break;
        case moved:
          pBufferAtts.reset();
          pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendRelativeXP(PoolBuffers.popStringBuilder(), fBNode, fEndBNode, pXpMode)));
          pWriter.startElement("velvevo.eu:diff:1.0", "mcMoveEnd", "sd:mcMoveEnd", pBufferAtts);
          pWriter.endElement("velvevo.eu:diff:1.0", "mcMoveEnd", "sd:mcMoveEnd");
          break;
        default:
          break;
      }
    }

    /**
     * Only a moved or removed end counts as a change.
     */
    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      return fStatus != EEndBInlineEltStatus.unchanged;
    }
  }

  /**
   * Closing tag of a C inline element. fStartElt is the entry it closes, and the exact class of
   * that entry decides whether an sd:mcWrap must also be closed.
   */
  public static class EndCInlineElt extends DiffAbstract {
    protected IDiffCNode fCNode;
    protected InlineEltAdd fStartElt;

    public EndCInlineElt(IDiffCNode pBNode, InlineEltAdd pStartElt) {
      fCNode = pBNode;
      fStartElt = pStartElt;
    }

    @Override
    protected boolean buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
      // Hors sujets
      return false;
    }

    @Override
    protected void toHR(StringBuilder pSb) {
      boolean vIsAdd = fStartElt.getClass() == InlineEltAdd.class;
      if (vIsAdd){
        pSb.append("[+[");
      }
      DiffUtils.appendHRCloseTag(pSb, fCNode);
      if (vIsAdd){
        pSb.append("]+]");
      }
    }

    @Override
    public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object[] pOptions) throws Exception {
      // The C element is closed before sd:mcWrap, the reverse of the order in which InlineEltAdd
      // opened them.
      pWriter.endElement(fCNode.getNs(), fCNode.getLName(), fCNode.getQName());
      if (fStartElt.getClass() == InlineEltAdd.class){
        pWriter.endElement("velvevo.eu:diff:1.0", "mcWrap", "sd:mcWrap");
      }
    }
  }

  /**
   * fExtraNodeShownFilter is read once from the analyzer and may be null.
   */
  public MixCtSimilResult(IDiffBNode pBNode, int pMaxAttr, MixCtAnalyzer pAnalyzer) {
    super(null, pBNode, 0, pMaxAttr);
    fExtraNodeShownFilter = pAnalyzer.getExtraNodeShownFilter();
  }

  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext){
    // The output order is whatever buildDifferncesFirsts appends, then this result if any entry
    // changed, then whatever buildDifferncesLasts appends.
    buildDifferncesFirsts(pDifferencesToAppend, pContext);
    DiffAbstract vDiff = fFirstDiff;
    boolean vHasMixCtDiff = false;
    // All entries are visited even after the first change, because ExtraNodeSimil and
    // InlineEltSimil fill their sub-difference lists in this call.
    for (; vDiff != null; vDiff = vDiff.fNext){
      // On ajoute le MixCtDiff dès qu'au moins un diff porte une difference
      if (!vHasMixCtDiff){
        vHasMixCtDiff = vDiff.buildDifferences(pDifferencesToAppend, pContext);
      }else{
        vDiff.buildDifferences(pDifferencesToAppend, pContext);
      }
    }
    if (vHasMixCtDiff){
      // Added at most once, however many entries report a change.
      pDifferencesToAppend.add(this);
    }
    buildDifferncesLasts(pDifferencesToAppend, pContext);
  }

  // Methode de construction

  @Override
  public void onSimilText(IDiffBNode pBText, int pBStartOffset, IDiffCNode pCText, int pCStartOffset, int pLen) {
    // Text callbacks change no score field here.
    append(new TextSimil(pBText, pBStartOffset, pLen));
  }

  @Override
  public void onAddCText(IDiffCNode pCText, int pCStartOffset, int pCEndOffset) {
    append(new TextIns(pCText, pCStartOffset, pCEndOffset));
  }

  @Override
  public void onRemoveBText(IDiffBNode pBText, int pBStartOffset, int pBEndOffset) {
    append(new TextDel(pBText, pBStartOffset, pBEndOffset));
  }

  @Override
  public void onSimilExtraNode(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult) {
    // Only the C node and the nested result are kept, since output and differences need nothing
    // else from B.
    append(new ExtraNodeSimil(pCNode, pSimilResult));
    addScores(pSimilResult);
  }

  @Override
  public void onAddCExtraNode(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext) {
    append(new ExtraNodeAdd(pCNode));
    // fAdds grows by the whole score of the inserted C node, as given by getTotalScore.
    fAdds += pCNode.getTotalScore(pContext);
  }

  @Override
  public void onRemoveBExtraNode(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    append(new ExtraNodeRemove(pBNode));
    fRemoves += pBNode.getTotalScore(pContext);
  }

  @Override
  public void onStartSimilInlineElt(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult) {
    append(new InlineEltSimil(pBNode, pCNode, pSimilResult));
    addScores(pSimilResult);
  }

  @Override
  public void onStartAddCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext) {
    append(new InlineEltAdd(pCNode));
    fAdds += pCNode.getTotalScore(pContext);
  }

  @Override
  public void onStartRemoveBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    append(new InlineEltRemove(pBNode));
    fRemoves += pBNode.getTotalScore(pContext);
  }

  /**
   * Pairs the B end with its start by searching from the head of the chain, entering inline
   * elements, so the start must already be in the chain. A similar start gets the link and the
   * move check; a non-similar start, such as InlineEltRemove, marks the end as removed.
   */
  @Override
  public void onEndBInlineElt(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext) {
    // Recherche du startElt
    IStartBInlineElt vStartBInlineElt = null;
    for (DiffAbstract vDiff = fFirstDiff; vDiff != null; vDiff = vDiff.fNext){
      if (vDiff instanceof IStartBInlineElt && ((IStartBInlineElt)vDiff).getBNode() == pBNode){
        vStartBInlineElt = (IStartBInlineElt)vDiff;
        break;
      }else if (vDiff instanceof InlineEltAdd){
        // Recherche dans le wrapper !
        vStartBInlineElt = ((InlineEltAdd)vDiff).lookForStartBNode(pBNode);
        if (vStartBInlineElt != null){
          break;
        }
      }
    }
    EndBInlineElt vEndDiff = new EndBInlineElt(pBNode, vStartBInlineElt);
    // Appended before the move check so that evalMoveBEnd can find it in the chain.
    append(vEndDiff);
    if (vStartBInlineElt.getClass() == InlineEltSimil.class){
      ((InlineEltSimil)vStartBInlineElt).fEndBElt = vEndDiff;
      // The check only acts now if the C end was already appended; otherwise onEndCInlineElt runs
      // it later.
      evalMoveBEnd((InlineEltSimil)vStartBInlineElt, pContext);
    }else{
      vEndDiff.fStatus = EEndBInlineEltStatus.removed;
    }
  }

  @Override
  public void onEndCInlineElt(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext) {
    // Recherche du startElt
    InlineEltAdd vStartElt = (InlineEltAdd)fLastDiff;
    while (vStartElt.fCNode != pCNode){
      vStartElt = (InlineEltAdd)vStartElt.fLastChildDiff;
    }
    // append routes the end down to the matched element, where it becomes that element's next
    // sibling.
    append(new EndCInlineElt(pCNode, vStartElt));
    // For a similar element the move check acts here if the B end was recorded earlier.
    if (vStartElt.getClass() == InlineEltSimil.class){
      evalMoveBEnd((InlineEltSimil)vStartElt, pContext);
    }
  }

  @Override
  public IDiffCNode getBindingInlineCNode(IDiffBNode pBNode) {
    // On recherche simplement le dernier InlineEltSimil qui a pour BNode pBNode
    for (DiffAbstract vDiff = fLastDiff; vDiff != null; vDiff = ((InlineEltAdd)vDiff).fLastChildDiff){
      if (vDiff.getClass() == InlineEltSimil.class && ((InlineEltSimil)vDiff).fBNode == pBNode){
        return ((InlineEltSimil)vDiff).fCNode;
      }else if (vDiff instanceof InlineEltAdd){
        continue;
      }else{
        break;
      }
    }
    return null;
  }

  /**
   * Acts only once both ends of a similar element are known: fEndBElt is set by the B end and
   * fNext by the C end, so only the second of the two calls does anything. Example with b around x
   * in both versions: if B ends first, EndB is b's last child and isEndBInThisEndC is true. If C
   * ends first, EndB follows the EndC directly. Both cases give unchanged.
   */
  protected void evalMoveBEnd(InlineEltSimil pStartElt, IDiffContext.IDiffContextInternal pContext){
    if (pStartElt.fEndBElt != null && pStartElt.fNext != null){
      boolean vIsMoved = true;
      // pStartElt.fNext is the matching EndC, so the scan starts just after it and stops at the
      // first entry that is not an end marker.
      for (DiffAbstract vNext = pStartElt.fNext.fNext; vNext != null && isEnd(vNext); vNext = vNext.fNext){
        if (vNext == pStartElt.fEndBElt){
          vIsMoved = false;
          break;
        }
      }
      if (vIsMoved){
        vIsMoved = !pStartElt.isEndBInThisEndC(pStartElt.fEndBElt);
      }
      if (vIsMoved){
        pStartElt.fEndBElt.fStatus = EEndBInlineEltStatus.moved;
        // A move shifts the malus from equivalences to changes, so the sum of the two stays the
        // same.
        MixCtInlineEltAnalyzer vMixCtInlineEltAnalyzer = (MixCtInlineEltAnalyzer)pStartElt.getBNode().getAnalyzer(pContext);
        fEquivalences -= vMixCtInlineEltAnalyzer.getMoveEndMalus();
        fChanges += vMixCtInlineEltAnalyzer.getMoveEndMalus();
      }else{
        pStartElt.fEndBElt.fStatus = EEndBInlineEltStatus.unchanged;
      }
    }
  }

  /**
   * fLastDiff is always the top-level tail. An open InlineEltAdd returns itself from appendDiff
   * and so stays the tail while it takes in entries.
   */
  protected void append(DiffAbstract pDiff){
    if (fFirstDiff == null){
      fLastDiff = pDiff;
      fFirstDiff = pDiff;
    }else{
      fLastDiff = fLastDiff.appendDiff(pDiff);
    }
  }

  @Override
  public String toHumanReadable() {
    StringBuilder vSb = new StringBuilder();
    vSb.append("MixCt: ");
    DiffUtils.appendHRXP(vSb, fBNode);
    vSb.append(" : ");
    // The first pass writes the inline notation of the whole flow, with nested children written by
    // their containers' toHR.
    for (DiffAbstract vDiff = fFirstDiff; vDiff != null; vDiff = vDiff.fNext){
      vDiff.toHR(vSb);
    }
    // The second pass appends the sub-differences of top-level entries. Each is preceded by a
    // newline, because the builder already holds the prefix.
    for (DiffAbstract vDiff = fFirstDiff; vDiff != null; vDiff = vDiff.fNext){
      vDiff.toHROtherDiffs(vSb);
    }
    return vSb.toString();
  };

  @Override
  public void toXmlB2C(ISerializerHandler pWriter, SaxAttributes pBufferAtts, IDifference.EXpMode pXpMode, Object... pOptions) throws Exception {
    pBufferAtts.reset();
    // nodeXp here is the full path of the B element, whereas the entries write paths relative to
    // it.
    pBufferAtts.add("nodeXp", PoolBuffers.getStringAndFreeStringBuilder(DiffUtils.appendXP(PoolBuffers.popStringBuilder(), fBNode, pXpMode)));
    pWriter.startElement("velvevo.eu:diff:1.0", "mixCt", "sd:mixCt", pBufferAtts);
    for (DiffAbstract vDiff = fFirstDiff; vDiff != null; vDiff = vDiff.fNext){
      vDiff.toXmlB2C(pWriter, pBufferAtts, pXpMode, pOptions);
    }
    pWriter.endElement("velvevo.eu:diff:1.0", "mixCt", "sd:mixCt");
  }

  @Override
  public IDiffBNode getBElt() {
    return fBNode;
  }
}
