/*
 * Xalan XPath context that can report a per-use owner object and can build DTMs from streams or
 * SAX readers, optionally capturing the document's DOCTYPE public and system identifiers. The
 * nested filter sits between a SAX reader and the DTM builder; it writes those identifiers into
 * its context from startDTD and relays lexical events to whichever handler the builder registers.
 * The stream variant of hGetDtm takes a reader from HPoolXmlReader and hands it back with
 * hFreeXmlReader in a finally block. reset is overridden as a no-op, so the owner and doctype
 * fields keep their values from one use to the next.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

public class HXPathContextDyn extends XPathContext {

  /**
   * Building it with a parent runs setParent through the XMLFilterImpl constructor, which
   * registers the filter as the parent's lexical handler before any parsing starts.
   */
  public static class XKeepLexicalDetails extends XMLFilterImpl implements LexicalHandler {

    /**
     * Downstream handler, set when the consumer passes the lexical-handler property to
     * setProperty; while it is null, lexical events are dropped, but startDTD still records the
     * identifiers.
     */
    protected LexicalHandler fLexicalHandler;

    private final HXPathContextDyn fContext;

    public XKeepLexicalDetails(HXPathContextDyn pContext) {
      super();
      fContext = pContext;
      fLexicalHandler = null;
    }

    public XKeepLexicalDetails(HXPathContextDyn pContext, XMLReader pParent) {
      super(pParent);
      fContext = pContext;
      fLexicalHandler = null;
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.comment(ch, start, length);
      }
    }

    @Override
    public void endCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endCDATA();
      }
    }

    @Override
    public void endDTD() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endDTD();
      }
    }

    @Override
    public void endEntity(String name) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endEntity(name);
      }
    }

    @Override
    public void startCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startCDATA();
      }
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
      // Recorded on the enclosing context before relaying, so hGetDoctypePublic and
      // hGetDoctypeSystem report the identifiers even with no downstream handler. A document
      // without a DOCTYPE never reaches this, which leaves the earlier values in place.
      fContext.fPublicDoctype = publicId;
      fContext.fSystemDoctype = systemId;
      if (fLexicalHandler != null) {
        fLexicalHandler.startDTD(name, publicId, systemId);
      }
    }

    @Override
    public void startEntity(String name) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startEntity(name);
      }
    }

    @Override
    public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      // The lexical-handler property is kept locally rather than forwarded, because the parent's
      // lexical handler is this filter itself. Any other property, or a value that is not a
      // LexicalHandler, goes to XMLFilterImpl, which forwards it to the parent.
      if (pName.equals("http://xml.org/sax/properties/lexical-handler") && pValue instanceof LexicalHandler) {
        fLexicalHandler = (LexicalHandler) pValue;
      } else {
        super.setProperty(pName, pValue);
      }
    }

    /**
     * Set the parent of the filter.
     * 
     * <p>
     * This is the {@link org.xml.sax.XMLReader XMLReader} from which the filter will obtain its events and to which it will pass its configuration requests. The parent must be set
     * before {@link #parse parse} may be called.
     * </p>
     * 
     * @param parent
     *          The parent reader.
     */
    @Override
    public void setParent(XMLReader parent) {
      super.setParent(parent);
      // tell the parser that we want to receive lexical events
      try {
        // If the parent rejects the property, the error is only logged. The filter still passes
        // content events, but startDTD is then never called, so the doctype fields stay unchanged.
        parent.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }

  /**
   * When non-null, this replaces the owner held by the base context; HTransformerXalanDyn sets it
   * to itself.
   */
  protected Object fDynOwner = null;

  protected String fSystemDoctype = null;

  protected String fPublicDoctype = null;

  public HXPathContextDyn() {
    super();
  }

  public HXPathContextDyn(Object owner) {
    super(owner);
  }

  /**
   * Retourne le owner, d'abord il retourne un objet dynamique, sinon l'objet statique du poolXPathContext.
   * 
   * @see org.apache.xpath.XPathContext#getOwnerObject()
   */

  @Override
public Object getOwnerObject() {
    if (fDynOwner == null) return super.getOwnerObject();
    else return fDynOwner;
  }

  public void hSetOwnerObject(Object pOwner) {
    fDynOwner = pOwner;
  }

  public String hGetDoctypeSystem() {
    return fSystemDoctype;
  }

  public String hGetDoctypePublic() {
    return fPublicDoctype;
  }

  public DTM hGetDtm(InputStream pStream, ErrorHandler pErrorHandler, boolean pKeepDoctype) throws Exception {
    DTM vDtm = null;
    XMLReader vPooledReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // The pooled instance is kept apart from vReader so that the finally block frees it, not the
    // filter wrapped around it.
    XMLReader vReader = vPooledReader;
    try {
      if (pKeepDoctype) vReader = new XKeepLexicalDetails(this, vReader);
      // A null handler leaves the reader's current error handler unchanged.
      if (pErrorHandler != null) vReader.setErrorHandler(pErrorHandler);
      // The DTM is built non-incrementally, so parsing completes within this call, before the
      // reader goes back to the pool.
      vDtm = getDTM(new SAXSource(vReader, new InputSource(pStream)), false, null, false, false);
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vPooledReader);
    }
    return vDtm;
  }

  /**
   * The caller keeps ownership of pReader; nothing is returned to the pool here.
   */
  public DTM hGetDtm(XMLReader pReader, InputSource pInputSource, boolean pKeepDoctype) throws Exception {
    XMLReader vReader = pReader;
    if (pKeepDoctype) vReader = new XKeepLexicalDetails(this, vReader);
    DTM vDtm = getDTM(new SAXSource(vReader, pInputSource), false, null, false, false);
    return vDtm;
  }

  @Override
public void reset() {
    // on ne fait rien du tout
  }
}
