/*
 * Models a workspace item in memory: its type, signature, typed attributes, a capped list of
 * content problems and a flat list of sub-item id/signature pairs. The inner SAX handler rebuilds
 * that state from XML, and writeItem writes it back in the same element and attribute names.
 * Content problems form a singly linked list through fNext, each new one put at the head, so the
 * head is always the most recent. ProblemsIt walks the item's content problems first, then the
 * problems of each "Ref" attribute.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.util.xml.HSaxHandlerToXml;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implémentation classique d'un IItem
 */
public class Item extends ItemDef implements IItem {

  /**
   * Nombre maximal de problèmes de contenus gérés par un item.
   * Lorsque cette limite est dépassée on supprime les problèmes de type 'Warning' et on déclenche un problème du type :
   * <pb typ="Warning" cd="system.toomanyproblems" msg="De nombreux problèmes ont été identifiés. La liste a été tronquée." />
   */
  public static int sMaxNbContentProblems = 10;
  /**
   * Holds only ItemAttrBase subclasses when filled by addAttr or the SAX handler, which writeItem
   * depends on when it casts each entry.
   */
  protected ArrayList<IItemAttr> fAttrs = new ArrayList<IItemAttr>();
  /**
   * Flat list of pairs: even index is a sub-item id, the next index its interned signature; stays
   * null until the first addSubItem.
   */
  protected ArrayList fSubItems = null;
  /**
   * Newest first; nodes are chained through ItemProblem.fNext.
   */
  protected ItemProblem fFirstContentProblem = null; // La liste des problèmes de contenu.
  /**
   * Can reach sMaxNbContentProblems + 1, because the truncation warning is also counted once the
   * cap is hit.
   */
  protected int fCountContentProblems = 0; // Le nombre de problèmes stockés/à stocker dans la liste.
  protected IItemType fItemType = null;
  /**
   * Récupère un lecteur XML.
   * 
   * @throws Exception
   */
  public static final XMLReader xGetXmlReader() throws Exception {
    // The reader comes from a shared pool, so each call must be matched by xFreeXmlReader once
    // parsing is done.
    return PoolXmlReader.singleton().popXmlReader(false, false);
  }
  
  
  public static final void xFreeXmlReader(XMLReader pReader) {
    PoolXmlReader.singleton().freeXmlReader(pReader);
  }
  
  public Item(IHWorkspace pWSp, String pUri, String pSrcId) {
    super(pWSp, pUri, pSrcId);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemType getItemType() {
    return fItemType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSignature() {
    try {
      // Falls back to the item type's signature; with no item type the resulting exception is
      // logged and null returned.
      return fSignature != null ? fSignature : fItemType.getSignatureType();
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int countAttrs() throws Exception {
    return fAttrs.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemAttr getFirstAttr(String pName) throws Exception {
    IItemAttr vAttr;
    // Linear scan in insertion order, so with duplicate names the earliest added attribute wins.
    for (int i = 0; i < fAttrs.size(); i++) {
      vAttr = fAttrs.get(i);
      if (vAttr.getAttrName().equals(pName)) return vAttr;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Iterator<IItemAttr> getAttrs() throws Exception {
    return fAttrs.iterator();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final Iterator<IItemAttr> getAttrs(String pName) throws Exception {
    // The iterator is its own predicate, filtering on name through match().
    return new AttrFilterIt(fAttrs.iterator(), pName).setPredicateAsSelf();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemProblem getContentProblemByCode(String pCode) {
    if (pCode != null) {
      // Because problems are prepended, the match returned is the most recently added one with
      // that code.
      ItemProblem vPb = fFirstContentProblem;
      while (vPb != null) {
        if (pCode.equals(vPb.getProblemCode())) return vPb;
        vPb = vPb.fNext;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Iterator<IItemProblem> getContentProblems() throws Exception {
    return fFirstContentProblem != null ? fFirstContentProblem.wIterator() : CollectionUtil.emptyIterator();
  }


  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public final Iterator getAllProblems() throws Exception {
    return new ProblemsIt();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final void setItemType(IItemType pItemType) {
    // fUriSs is kept in step with the type: the holder's URI when a type is set, URI_NULL when
    // cleared.
    if (pItemType == null) {
      fItemType = null;
      fUriSs = URI_NULL;
    } else {
      fItemType = pItemType;
      fUriSs = pItemType.getItemHolder().getUri();
    }
  }


  @Override
  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }


  @Override
  public void setSignature(String pSgn) {
    fSignature = pSgn;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemAttr addAttr(String pType, String pName) throws Exception {
    IItemAttr vAttr = null;
    // Both "Xml" and "Text" produce an ItemAttrXml here; any other type string, including null,
    // throws.
    if ("String".equals(pType)) {
      vAttr = new ItemAttrString(this, pName);
    } else if ("Ref".equals(pType)) {
      vAttr = new ItemAttrRef(this, pName);
    } else if ("Date".equals(pType)) {
      vAttr = new ItemAttrDate(this, pName);
    } else if ("Number".equals(pType)) {
      vAttr = new ItemAttrNumber(this, pName);
    } else if ("Xml".equals(pType)) {
      vAttr = new ItemAttrXml(this, pName);
    } else if ("Text".equals(pType)) {
      vAttr = new ItemAttrXml(this, pName);
    } else {
      throw LogMgr.newException("Le type d'attribut '" + pType + "' est inconnu.");
    }
    fAttrs.add(vAttr);
    return vAttr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemProblem addContentError(String pCode, String pMessage, String pContent) {
    ItemProblem vProblem = new ItemProblem("Error", pCode, pMessage, pContent);
    // Below the cap the error is prepended; the add that brings the count to the cap also prepends
    // the "system.toomanyproblems" warning. With the cap at 10, the tenth add leaves 11 nodes and
    // a count of 11, the marker at the head.
    if (fCountContentProblems < sMaxNbContentProblems) {
      vProblem.fNext = fFirstContentProblem;
      fFirstContentProblem = vProblem;
      fCountContentProblems++;
      if (fCountContentProblems == sMaxNbContentProblems) {
        ItemProblem vProblem2 = new ItemProblem("Warning", "system.toomanyproblems", "De nombreux problèmes ont été identifiés. La liste a été tronquée.",
            null);
        vProblem2.fNext = fFirstContentProblem;
        fFirstContentProblem = vProblem2;
        fCountContentProblems++;
      }
    } else { // trop de problèmes, on supprime les warnings stockés (les erreurs sont plus importantes)
      ItemProblem vPbPrec = fFirstContentProblem;
      ItemProblem vPb = fFirstContentProblem.fNext;
      for (int i = 0; i < sMaxNbContentProblems && vPb != null; i++) {
        if (vPb.getProblemType() == "Warning") {
          vPbPrec.fNext = vProblem;
          vProblem.fNext = vPb.fNext;
          break;
        }
        vPbPrec = vPb;
        vPb = vPb.fNext;
      }
    }
    return vProblem;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final IItemProblem addContentWarning(String pCode, String pMessage, String pContent) {
    ItemProblem vProblem = new ItemProblem("Warning", pCode, pMessage, pContent);
    // Same capping as addContentError, but once the cap is reached a new warning is returned
    // without being stored.
    if (fCountContentProblems < sMaxNbContentProblems) {
      vProblem.fNext = fFirstContentProblem;
      fFirstContentProblem = vProblem;
      fCountContentProblems++;
      if (fCountContentProblems == sMaxNbContentProblems) {
        ItemProblem vProblem2 = new ItemProblem("Warning", "system.toomanyproblems", "De nombreux problèmes ont été identifiés. La liste a été tronquée.",
            null);
        vProblem2.fNext = fFirstContentProblem;
        fFirstContentProblem = vProblem2;
        fCountContentProblems++;
      }
    }
    return vProblem;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final int removeAttr(String pName) throws Exception {
    IItemAttr vAttr;
    int vResult = 0;
    // i only advances when nothing is removed, so two adjacent matches at positions 2 and 3 are
    // both removed: after removing 2, the former 3 is checked at index 2.
    for (int i = 0; i < fAttrs.size();) {
      vAttr = fAttrs.get(i);
      if (vAttr.getAttrName().equals(pName)) {
        fAttrs.remove(i);
        vResult++;
      } else
        i++;
    }
    return vResult;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final void removeContentProblems() throws Exception {
    // Drops only the item's own content problems; problems held by Ref attributes are untouched.
    fFirstContentProblem = null;
    fCountContentProblems = 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ContentHandler createSaxHandler() {
    return new HItemSaxHandler();
  }


  @SuppressWarnings("resource")
  @Override
  public final void writeItem(Writer pWriter) throws Exception {
    // Writes <item> with uri, status and the optional ti, sgn and uriSs attributes, then each
    // attribute element, then a cPbs block in list order, newest problem first.
    IXmlWriter vXmlWriter = new XmlWriterAppendable(pWriter);
    vXmlWriter.writeStartTag("item");
    vXmlWriter.writeAttribute("uri", getUri());
    vXmlWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(fStatus));
    // Empty title and signature are omitted rather than written as empty attributes.
    if (fTitle != null && fTitle.length() > 0) vXmlWriter.writeAttribute("ti", fTitle);
    if (fSignature != null && fSignature.length() > 0) vXmlWriter.writeAttribute("sgn", fSignature);
    if (getItemType() != null) vXmlWriter.writeAttribute("uriSs", getItemType().getItemHolder().getUri());
    vXmlWriter.writeEndOpenTag();
    for (int i = 0; i < fAttrs.size(); i++) {
      ItemAttrBase vAttr = (ItemAttrBase) fAttrs.get(i);
      vAttr.writeXml(vXmlWriter);
    }
    if (fFirstContentProblem != null) {
      vXmlWriter.writeOpenTag("cPbs");
      ItemProblem vPb = fFirstContentProblem;
      while (vPb != null) {
        vPb.writeXml(vXmlWriter);
        vPb = vPb.fNext;
      }
      vXmlWriter.writeCloseTag("cPbs");
    }
    vXmlWriter.writeCloseTag("item");
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "<item uri=\"" + getUri() + "\"/>";
  }


  /**
   * Filters an attribute iterator down to the attributes whose name equals fName.
   */
  public class AttrFilterIt extends PredicateFilterIterator<IItemAttr> implements IPredicate<IItemAttr> {
    protected String fName;

    public AttrFilterIt(Iterator<IItemAttr> pFrom, String pName) {
      super(pFrom);
      fName = pName;
    }

    @Override
    public boolean match(IItemAttr pAttr) {
      return pAttr.getAttrName().equals(fName);
    }
  }


  /**
   * Lazily chains the item's content problems and then the problems of each attribute of type
   * "Ref"; the next element is always fetched ahead so hasNext only checks fNext.
   */
  protected class ProblemsIt implements Iterator {
    /**
     * Initial sentinel step meaning "content problems not yet visited"; afterwards fStep is the
     * index of the next attribute to inspect.
     */
    private int fStep = 0x05F5E100;
    private Iterator fCurrentIt = null;
    private Object fNext = null;


    public ProblemsIt() {
      // Prefetches the first element so hasNext is correct before any next call.
      xSetNext();
    }


    @Override
    public boolean hasNext() {
      return fNext != null;
    }


    @Override
    public Object next() {
      if (fNext == null) throw new NoSuchElementException();
      Object vNext = fNext;
      xSetNext();
      return vNext;
    }


    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }


    private void xSetNext() {
      // Keeps draining the current source before moving on to the next one.
      if (fCurrentIt != null && fCurrentIt.hasNext()) {
        fNext = fCurrentIt.next();
      } else {
        fCurrentIt = null;
        IItemAttr vAttr;
        switch (fStep) {
          // Runs only on the first fetch; if the content list is empty it falls through into the
          // attribute loop with fStep already 0.
          case 0x05F5E100:
            fStep = 0;
            if (fFirstContentProblem != null) {
              fCurrentIt = fFirstContentProblem.wIterator();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                return;
              }
            }
        }
        // Reads fAttrs by index at each step, so it sees the list as it is when each element is
        // fetched.
        while (fStep < fAttrs.size()) {
          vAttr = fAttrs.get(fStep);
          if ("Ref".equals(vAttr.getAttrType())) {
            try {
              fCurrentIt = vAttr.getProblems();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                // fStep is moved past this attribute now so that, once its iterator is drained,
                // the loop resumes at the following attribute.
                fStep++;
                return;
              }
              fCurrentIt = null;
            } catch (Exception e) {
            }
          }
          fStep++;
        }
        // No source left: fNext null ends the iteration.
        fNext = null;
      }
    }
  }


  /**
   * Rebuilds the enclosing item from SAX events; text goes into fBuf and is consumed at the
   * matching end tag, while markup inside an attrXml element is forwarded to a nested handler that
   * serialises it into the same fBuf.
   */
  protected class HItemSaxHandler extends DefaultHandler {
    protected String fCurrentCategTag = null;
    protected ItemProblem fCurrentProblem = null;
    protected ItemAttrBase fCurrentAttr = null;
    protected StringBuilder fBuf = new StringBuilder();
    protected ContentHandler fCurrentContentHandler = null;
    /**
     * 0 outside attrXml, 1 directly inside it, one more per nested open element; drives whether
     * events are forwarded or handled here.
     */
    protected int fDepthInCurrentContentHandler = 0;
    
    public HItemSaxHandler(){
      super();
    }

    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // Inside attrXml the nested handler receives the text, since it writes its serialised output
      // into fBuf.
      if (fDepthInCurrentContentHandler > 0) {
        fCurrentContentHandler.characters(pChar, pStart, pLength);
      } else {
        fBuf.append(pChar, pStart, pLength);
      }
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      try {
        // Above 1 the end tag belongs to nested markup; at exactly 1 it is the attrXml end itself
        // and falls through to the local handling below. For <attrXml><p>a</p></attrXml>, the p
        // end is forwarded and brings the depth back to 1.
        if (fDepthInCurrentContentHandler > 1) {
          fCurrentContentHandler.endElement(pNamespaceURI, pLocalName, pQName);
          fDepthInCurrentContentHandler--;
        } else if ("item".equals(pLocalName)) {
        } else {
          if ("params".equals(pLocalName)) {
            fCurrentAttr.setRefParams(fBuf.substring(0));
            fDepthInCurrentContentHandler = 0;
          } else if ("pb".equals(pLocalName)) {
            fCurrentProblem.wSetContent(fBuf.substring(0));
            fCurrentProblem = null;
          } else if ("attrStr".equals(pLocalName)) {
            fCurrentAttr.setStringValue(fBuf.substring(0));
            fCurrentAttr = null;
          } else if ("attrNum".equals(pLocalName)) {
            fCurrentAttr.setStringValue(fBuf.substring(0));
            fCurrentAttr = null;
          } else if ("attrDate".equals(pLocalName)) {
            fCurrentAttr.setStringValue(fBuf.substring(0));
            fCurrentAttr = null;
          } else if ("attrXml".equals(pLocalName)) {
            fCurrentAttr.setStringValue(fBuf.substring(0));
            fCurrentAttr = null;
            fDepthInCurrentContentHandler = 0;
          } else if ("attrTxt".equals(pLocalName)) {
            fCurrentAttr.setStringValue(fBuf.substring(0));
            fCurrentAttr = null;
          } else if ("attrRef".equals(pLocalName)) {
            fCurrentAttr = null;
          } else if ("title".equals(pLocalName)) {
            fTitle = fBuf.substring(0);
          } else if ("signature".equals(pLocalName)) {
            xSetSignature(fBuf.substring(0));
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        // Any other failure, for example setting a value on a non-matching attribute type, is
        // wrapped so the parser sees a SAXException.
        throw new SAXException(e);
      }
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      if (fDepthInCurrentContentHandler > 0) {
        fCurrentContentHandler.startElement(pNamespaceURI, pLocalName, pQName, pAtts);
        fDepthInCurrentContentHandler++;
      } else if ("item".equals(pLocalName)) {
        String vVal = null;
        vVal = pAtts.getValue("uri");
        if (vVal != null) setSrcUri(vVal);
        vVal = pAtts.getValue("ti");
        if (vVal != null) fTitle = vVal;
        vVal = pAtts.getValue("sgn");
        if (vVal != null) xSetSignature(vVal);
        vVal = pAtts.getValue("status");
        // An unparsable status is ignored and the previous fStatus kept.
        if (vVal != null && vVal.length() > 0) {
          try {
            fStatus = Short.parseShort(vVal);
          } catch (Exception e) {
          }
        }
      } else if ("attrStr".equals(pLocalName)) {
        fCurrentAttr = new ItemAttrString(Item.this, pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrStr";
        fBuf.setLength(0);
      } else if ("attrNum".equals(pLocalName)) {
        fCurrentAttr = new ItemAttrNumber(Item.this, pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrNum";
        fBuf.setLength(0);
      } else if ("attrDate".equals(pLocalName)) {
        fCurrentAttr = new ItemAttrDate(Item.this, pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrDate";
        fBuf.setLength(0);
      } else if ("attrXml".equals(pLocalName)) {
        fCurrentAttr = new ItemAttrXml(Item.this, pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrXml";
        fBuf.setLength(0);
        // One HSaxHandlerToXml bound to fBuf is created lazily and reused for every attrXml
        // element.
        if(fCurrentContentHandler==null) fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
        fDepthInCurrentContentHandler=1;
      } else if ("attrTxt".equals(pLocalName)) {
        fCurrentAttr = new ItemAttrText(Item.this, pAtts.getValue("nm"));
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrTxt";
        fBuf.setLength(0);
      } else if ("attrRef".equals(pLocalName)) {
        ItemAttrRef vAttr = new ItemAttrRef(Item.this, pAtts.getValue("nm"));
        String vUri = pAtts.getValue("refUri");
        if (vUri != null) {
          try {
            // A refUri the attribute rejects is replaced by null; a missing refUri is only logged,
            // and the attribute is added in both cases.
            vAttr.setRefUri(vUri);
          } catch (Exception e) {
            try {
              vAttr.setRefUri(null);
            } catch (Exception ee) {
            }
          }
        } else {
          LogMgr.publishException("refUri not specified.");
        }
        fAttrs.add(vAttr);
        fCurrentAttr = vAttr;
        fCurrentCategTag = "attrRef";
      } else if ("subItem".equals(pLocalName)) {
        addSubItem(pAtts.getValue("id"), pAtts.getValue("signature"));
      } else if ("params".equals(pLocalName)) {
        fBuf.setLength(0);
      } else if ("pbs".equals(pLocalName)) {
        fCurrentCategTag = "pbs";
      } else if ("cPbs".equals(pLocalName)) {
        fCurrentCategTag = "cPbs";
      } else if ("pb".equals(pLocalName)) {
        String vType = pAtts.getValue("typ");
        // Any type other than "Warning", including a missing one, becomes an Error.
        if ("Warning".equals(vType)) {
          fCurrentProblem = new ItemProblem("Warning", pAtts.getValue("cd"), pAtts.getValue("msg"), null); // Le contenu sera ajouté dans endElement().
        } else {
          fCurrentProblem = new ItemProblem("Error", pAtts.getValue("cd"), pAtts.getValue("msg"), null); // Le contenu sera ajouté dans endElement().
        }
        // Inside an open attrRef the problem is attached to that attribute; otherwise, under cPbs,
        // it goes to the item's content list, counted but not capped.
        if (fCurrentAttr != null && fCurrentAttr instanceof ItemAttrRef) {
          ItemAttrRef vAttr = (ItemAttrRef) fCurrentAttr;
          fCurrentProblem.fNext = vAttr.fFirstProblem;
          vAttr.fFirstProblem = fCurrentProblem;
        } else if (fCurrentCategTag == "cPbs") {
          fCurrentProblem.fNext = fFirstContentProblem;
          fFirstContentProblem = fCurrentProblem;
          fCountContentProblems++;
        }
        fBuf.setLength(0);
      } else if ("title".equals(pLocalName)) {
        fBuf.setLength(0);
        fCurrentCategTag = "title";
      } else if ("signature".equals(pLocalName)) {
        fBuf.setLength(0);
        fCurrentCategTag = "signature";
      }
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void addSubItem(String pId, String pSignature) {
    // Signature is interned, so a null signature fails with a NullPointerException.
    if (fSubItems == null) fSubItems = new ArrayList<String>();
    fSubItems.add(pId);
    fSubItems.add(pSignature.intern());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getSubItemSgn(String pId) throws Exception {
    // With no sub-items even a null id yields null; otherwise a null id means the item's own
    // signature.
    if (fSubItems == null) return null;
    if (pId == null) return getSignature();
    String vId;
    for (int i = 0; i < fSubItems.size(); i += 2) {
      vId = (String) fSubItems.get(i);
      if (vId.equals(pId)) return (String) fSubItems.get(i + 1);
    }
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<String> getSubItems() throws Exception {
    return fSubItems == null ? CollectionUtil.EMPTY_ITERATOR : fSubItems.iterator();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int countSubItems() throws Exception {
    // Each sub-item takes two list slots, so pairs are counted by halving.
    return fSubItems == null ? 0 : fSubItems.size() / 2;
  }

}
