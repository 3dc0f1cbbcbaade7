/*
 * Represents one node of a diff tree, either a document, element, attribute, text, comment or
 * processing-instruction node, for either the base tree or the compared tree. A node is built with
 * its parent and its index, and then typed by one of the initAs methods; children are attached
 * later through setChildren. Analysis is resolved lazily: the node asks its ancestors' schemas for
 * an analyzer, falls back to the context's schema, and caches the result together with the total
 * score that the analyzer computes. Nodes write themselves as SAX-style events through toXml,
 * which toString reuses, and can carry keyed data.
 */
package eu.velvevo.diff.tree.impl;

import com.velvevo.serializer.ISerializerHandler;
import com.velvevo.serializer.SerializerHandlerAdapter;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.io.StringWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DiffNode implements IDiffCNode, IDiffBNode {
  
  /**
   * Shared zero-length arrays, so that fAttrs is never null once initAsElement has run, even when
   * every attribute is rejected.
   */
  public static final IDiffBNode[] EMPTYARRAY_BNODES = new IDiffBNode[0];
  public static final IDiffCNode[] EMPTYARRAY_CNODES = new IDiffCNode[0];

  /**
   * If true the node belongs to the base tree (attribute arrays are IDiffBNode[]), otherwise IDiffCNode[].
   */
  protected boolean fBaseNode; 
  /**
   * Holds one of the org.w3c.dom.Node type constants, and stays 0 until an initAs method sets it.
   */
  protected short fType;
  protected IDiffNode fParent;
  /**
   * Index of this node in the parent's children array; the sibling lookups read the parent's array
   * at this index plus or minus one.
   */
  protected int fOffsetInParent;
  protected IDiffNode[] fChildren;
  protected String fQNname;
  protected String fLName;
  protected String fNs;
  protected IDiffNode[] fAttrs;
  protected String fValue;
  protected IDiffAnalyzer fAnalyzer;
  /**
   * -1 marks "not computed"; getTotalScore stores the first result and reuses it, so a negative
   * result would be recomputed on each call.
   */
  protected int fTotalScore = -1;

  /**
   * Linked sequence of (key,data) pairs attached to the node.
   * Keys are compared by reference.
   */
  protected static class DataHolder {
    protected String fKey;
    protected Object fData;
    protected DataHolder fNext;
  }

  protected DataHolder fDataHolder;
  
  public DiffNode(IDiffNode pParent, int  pOffsetInParent, boolean pAsBase) {
    fParent = pParent;
    fOffsetInParent = pOffsetInParent;
    fBaseNode = pAsBase;
  }
  
  @Override
  public boolean isBaseNode() { return fBaseNode; }

  @Override
  public short getType() {
    return fType; 
  }
  
  @Override
  public IDiffNode getParent() {
    return fParent;
  }
  
  @Override
  public IDiffBNode getBParent() {
    // The cast succeeds only when the parent is an IDiffBNode.
    return (IDiffBNode)fParent;
  }
  
  @Override
  public IDiffCNode getCParent() {
    return (IDiffCNode)fParent;
  }

  @Override
  public int getOffsetInParent() {
    return fOffsetInParent;
  }

  @Override
  public IDiffNode[] getChildren() {
    return fChildren;
  }

  @Override
  @SuppressWarnings("unchecked")
  public IDiffBNode[] getBChildren() {
    // An array cast checks the array's runtime component type, so this works only if setChildren
    // was given an IDiffBNode[].
    return (IDiffBNode[])fChildren;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public IDiffCNode[] getCChildren() {
    return (IDiffCNode[])fChildren;
  }
  
  @Override
  public String getQName() {
    return fQNname;
  }
  
  @Override
  public String getLName() {
    return fLName;
  }
  
  @Override
  public String getNs() {
    return fNs;
  }
  
  @Override
  public IDiffNode[] getAttributes() {
    return fAttrs;
  }
  
  @Override
  public IDiffNode getAttribute(String pNs, String pLocalName) {
    // Names and namespace are compared with ==, so a match needs the very same String instances
    // that the attribute holds; a null namespace matches only a null namespace.
    if (fAttrs == null) return null;
    for(IDiffNode vAttr : fAttrs) {
      if(vAttr.getLName() == pLocalName && vAttr.getNs() == pNs) return vAttr;
    }
    return null;
  }

  @Override
  public String getAttrValue(String pNs, String pLocalName) {
    if (fAttrs == null) return null;
    for(IDiffNode vAttr : fAttrs) {
      if(vAttr.getLName() == pLocalName && vAttr.getNs() == pNs) return vAttr.getValue();
    }
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public IDiffBNode[] getBAttributes() {
    return (IDiffBNode[])fAttrs;
  }

  @Override
  @SuppressWarnings("unchecked")
  public IDiffCNode[] getCAttributes() {
    return (IDiffCNode[])fAttrs;
  }

  @Override
  public String getValue() {
    return fValue;
  }
  
  @Override
  public IDiffNode getPrevSibling() {
    if (fParent == null) return null;
    if (fOffsetInParent == 0) return null;
    // The first child (offset 0) has no previous sibling.
    return fParent.getChildren()[fOffsetInParent - 1];
  }
  
  @Override
  public IDiffNode getNextSibling() {
    if (fParent == null) return null;
    // The last child has offset length-1, so it gets null rather than an index past the end.
    if (fOffsetInParent >= fParent.getChildren().length - 1) return null;
    return fParent.getChildren()[fOffsetInParent + 1];
  }

  @Override
  public IDiffAnalyzer getAnalyzer(IDiffContext.IDiffContextInternal pContext) {
    // Resolution walks ancestors from the nearest one outward; each ancestor's analyzer is itself
    // resolved first, and it must implement IDiffAnalyzerParentable for the cast. The first
    // non-null analyzer from an ancestor schema is cached and initialised once with initNode.
    if(fAnalyzer != null) return fAnalyzer;
    for(IDiffNode vParent = getParent(); vParent != null; vParent = vParent.getParent() ) {
      IDiffSchema vFinder = ((IDiffAnalyzer.IDiffAnalyzerParentable)vParent.getAnalyzer(pContext)).getSchema();
      if (vFinder != null) {
        IDiffAnalyzer vAnalyzer = vFinder.getAnalyzerFor(this, pContext, vParent);
        if(vAnalyzer != null) {
          fAnalyzer = vAnalyzer;
          vAnalyzer.initNode(this, pContext);
          return vAnalyzer;
        }
      }
    }
    // Fallback when no ancestor schema supplies an analyzer: the context's root schema is asked
    // with a null parent, and that analyzer is also cached and initialised.
    fAnalyzer = pContext.getSchema().getAnalyzerFor(this, pContext, null);
    fAnalyzer.initNode(this, pContext);
    return fAnalyzer;
  }
  
  @Override
  public void setAnalyzer(IDiffAnalyzer pAnalyzer) {
    fAnalyzer = pAnalyzer;
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator(IDiffContext.IDiffContextInternal pContext) {
    return getAnalyzer(pContext).getTotalScoreCalculator();
  }

  @Override
  public int getTotalScore(IDiffContext.IDiffContextInternal pContext) {
    // The score is computed once by the analyzer's calculator and cached in fTotalScore.
    if(fTotalScore < 0) fTotalScore = getAnalyzer(pContext).getTotalScoreCalculator().computeTotalScore(this, pContext);
    return fTotalScore;
  }

  @Override
  public long getFingerPrint() {
    throw new ScException("Not imlemented");
  }
  
  protected long computeFingerPrint() {
    // The base value is the sum of the local-name and namespace hashes when a namespace exists,
    // otherwise the qualified-name hash, otherwise the node type. The value, attribute and child
    // fingerprints are then added, so reordering children leaves the sum unchanged.
    long vResult = fNs != null ? fLName.hashCode() + fNs.hashCode() : fQNname != null ? fQNname.hashCode() : getType();
    if(fValue != null) vResult += fValue.hashCode();
    if(fAttrs != null) {
      for(IDiffNode vAttr : fAttrs) vResult += vAttr.getFingerPrint();
    }
    if(fChildren != null) {
      for(IDiffNode vCh : fChildren) vResult += vCh.getFingerPrint();
    }
    return vResult;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <D> D getData(String pKey) {
    // Keys are matched by reference, so a lookup needs the same String instance that was used in
    // setData.
    for(DataHolder vHolder = fDataHolder; vHolder != null ; vHolder = vHolder.fNext) if(vHolder.fKey == pKey) return (D)vHolder.fData;
    return null;
  }
  
  @Override
  public <D> void setData(String pKey, D pData) {
    DataHolder vHolder;
    for(vHolder = fDataHolder; vHolder != null ; vHolder = vHolder.fNext) {
      if(vHolder.fKey == pKey) {
        vHolder.fData = pData;
        return;
      }
    }
    // A key not yet present gets a new holder at the head of the list; an existing key has its
    // data overwritten in place.
    vHolder = new DataHolder();
    vHolder.fKey = pKey;
    vHolder.fData = pData;
    vHolder.fNext = fDataHolder;
    fDataHolder = vHolder;
  }
  
  @Override
  public void toXml(ISerializerHandler pWriter, SaxAttributes pBufferAtts) throws Exception {
    // Node types other than the six handled here write nothing.
    switch (fType) {
      case Node.DOCUMENT_NODE:
        pWriter.startDocument();
        if (getChildren() != null) {
          for(IDiffNode vCh : getChildren()) vCh.toXml(pWriter, pBufferAtts);
        }
        pWriter.endDocument();
        break;
      case Node.ELEMENT_NODE:
        // The shared attribute buffer is cleared and then filled by each attribute child (the
        // ATTRIBUTE_NODE case), and it is used by startElement before any child element resets it
        // for its own attributes.
        pBufferAtts.reset();
        // Needs fAttrs to be non-null, as initAsElement guarantees.
        for(IDiffNode vAttr : fAttrs) vAttr.toXml(pWriter, pBufferAtts);
        pWriter.startElement(getNs(), getLName(), getQName(), pBufferAtts);
        if (getChildren() != null) {
          for(IDiffNode vCh : getChildren()) vCh.toXml(pWriter, pBufferAtts);
        }
        pWriter.endElement(getNs(), getLName(), getQName());
        break;
      case Node.ATTRIBUTE_NODE:
        pBufferAtts.add(fNs, fLName, fQNname, fValue);
        break;
      case Node.TEXT_NODE:
        pWriter.characters(fValue);
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        pWriter.processingInstruction(getQName(), fValue);
        break;
      case Node.COMMENT_NODE:
        pWriter.comment(fValue);
        break;
    }
  }
  
  @Override
  public boolean equalsName(IDiffNode pOther) {
    // Names and namespace are compared by reference, not with equals.
    return fLName == pOther.getLName() && fNs == pOther.getNs();
  }
  
  @Override
  public boolean equalsDeep(IDiffNode pOther) {
    // Attributes are matched by name, so their order does not matter; children must match one by
    // one in the same order.
    if(pOther == null) return false;
    short vType = fType;
    if(vType != pOther.getType()) return false;
    switch (vType) {
      case Node.DOCUMENT_NODE:
        // Needs both nodes to have non-null children arrays.
        if(pOther.getChildren().length != fChildren.length) return false;
        for(int i = 0 ; i < fChildren.length; i++) {
          if(!fChildren[i].equalsDeep(pOther.getChildren()[i])) return false;
        }
        break;
      case Node.ELEMENT_NODE:
        if(!equalsName(pOther)) return false;
        // Equal attribute counts, plus a name match for every attribute of this node, mean that
        // the two attribute sets have the same names.
        if(pOther.getAttributes().length != fAttrs.length) return false;
        for(IDiffNode vAttr : fAttrs) {
          if(!vAttr.equalsDeep(pOther.getAttribute(vAttr.getNs(), vAttr.getLName()))) return false;
        }
        if(pOther.getChildren().length != fChildren.length) return false;
        for(int i = 0 ; i < fChildren.length; i++) {
          if(!fChildren[i].equalsDeep(pOther.getChildren()[i])) return false;
        }
        break;
      case Node.ATTRIBUTE_NODE:
        // Falls through on purpose, so attributes compare both their name and their value.
        if(!equalsName(pOther)) return false;
      case Node.TEXT_NODE:
      case Node.COMMENT_NODE:
        if(! fValue.equals(pOther.getValue())) return false;
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        if(!equalsName(pOther)) return false;
        if(! fValue.equals(pOther.getValue())) return false;
        break;
      default:
        // Any other node type, such as CDATA, is not compared and throws.
        throw new ScException("Not implemented : " + vType);
    }
    
    return true;
  }
      
  public void initAsDocument() {
    fType = Node.DOCUMENT_NODE;
  }

  public void initAsElement(Element pElt, DiffTreeFactory.IFilterDomNode pFilterForAttr) {
    fType = Node.ELEMENT_NODE;
    fQNname = pElt.getNodeName();
    fLName = pElt.getLocalName();
    fNs = pElt.getNamespaceURI();
    NamedNodeMap vAttrs = pElt.getAttributes();
    int vLen;
    // The array is sized for all DOM attributes and then compacted. For example, with 3 attributes
    // of which 1 is rejected, vOffset ends at 2 and the first 2 slots are copied into a 2-slot
    // array; if all are rejected, the shared empty array is used.
    if(vAttrs != null && (vLen = vAttrs.getLength()) > 0) {
      fAttrs = fBaseNode ? new IDiffBNode[vLen] : new IDiffCNode[vLen];
      int vOffset = 0, s=fAttrs.length;
      for(int i = 0 ; i < s ; i++) {
        Attr vAttr = (Attr)vAttrs.item(i);
        // A filter result equal by reference to ACCEPT keeps the DOM value, REJECT drops the
        // attribute, and any other returned string becomes the attribute's value.
        String vFilterResult = pFilterForAttr != null ? pFilterForAttr.filterNode(vAttr) : DiffTreeFactory.IFilterDomNode.ACCEPT;
        if(vFilterResult != DiffTreeFactory.IFilterDomNode.REJECT) {
          // Attribute nodes share this node as parent and the same base flag, and always get
          // offset 0.
          DiffNode vAtt = new DiffNode(this, 0, fBaseNode);
          vAtt.initAsAttribute(vAttr, vFilterResult == DiffTreeFactory.IFilterDomNode.ACCEPT ? vAttr.getValue() : vFilterResult);
          fAttrs[vOffset++] = vAtt;
        }
      }
      if(vOffset < fAttrs.length) {
        if(vOffset > 0) {
          IDiffNode[] vNewAttrs = fBaseNode ? new IDiffBNode[vOffset] : new IDiffCNode[vOffset];
          System.arraycopy(fAttrs, 0, vNewAttrs, 0, vOffset);
          fAttrs = vNewAttrs;
        } else fAttrs = fBaseNode ? EMPTYARRAY_BNODES : EMPTYARRAY_CNODES;
          
      }
    } else fAttrs = fBaseNode ? EMPTYARRAY_BNODES : EMPTYARRAY_CNODES;
  }

  public void initAsAttribute(Attr pAttr, String pValue) {
    fType = Node.ATTRIBUTE_NODE;
    fQNname = pAttr.getNodeName();
    fLName = pAttr.getLocalName();
    fNs = pAttr.getNamespaceURI();
    fValue = pValue;
  }

  public void initAsText(String pText) {
    fType = Node.TEXT_NODE;
    fValue = pText;
  }

  public void initAsComment(String pText) {
    fType = Node.COMMENT_NODE;
    fValue = pText;
  }

  public void initAsPI(String pName, String pText) {
    fType = Node.PROCESSING_INSTRUCTION_NODE;
    fQNname = pName;
    fValue = pText;
  }

  public void setChildren(IDiffNode[] pChildren) {
    fChildren = pChildren;
  }

  @Override
  public String toString() {
    // Leaf types are formatted by hand; documents, elements and any other type are serialized
    // through an XMLSerializer without an XML declaration, and any exception is logged before
    // falling back to Object.toString.
    try {
      switch (fType) {
        case Node.ATTRIBUTE_NODE:
          return getQName() + "=\"" + fValue + "\"";
        case Node.TEXT_NODE:
          return fValue;
        case Node.PROCESSING_INSTRUCTION_NODE:
          return "<?"+ fQNname + " " + fValue + "?>";
        case Node.COMMENT_NODE:
          return "<!--"+ fValue + "-->";
        default: {
          SaxAttributes vAtts = new SaxAttributes(8);
          OutputFormat vFormat = new OutputFormat();
          vFormat.setOmitXMLDeclaration(true);
          StringWriter vSw = new StringWriter();
          XMLSerializer vSer = new XMLSerializer(vSw, vFormat);
          toXml(new SerializerHandlerAdapter(vSer.asContentHandler(), vSer), vAtts);
          return vSw.toString();
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      return super.toString();
    }
  }

}
