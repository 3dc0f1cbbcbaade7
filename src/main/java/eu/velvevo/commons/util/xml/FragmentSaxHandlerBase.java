/*
 * Base for SAX handlers that each parse one XML fragment and then hand the reader back to the
 * handler that was active before them. An init method records the previous handler, resets the
 * depth counter, and installs this handler through declareHandler. When the fragment's closing tag
 * arrives, endElement restores the previous handler and forwards that end event to it. Subclasses
 * implement xStartElement, returning false for tags they do not handle, and may override
 * xEndElement and xTagUnknown; other ContentHandler events are ignored unless overridden. clone
 * yields a copy with parse state reset, ready for a fresh init call.
 */
package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class FragmentSaxHandlerBase implements IFragmentSaxHandler, Cloneable {
  public static final String TAG_XXX_ATT_CODE = "code";
  public static final String TAG_XXX_ATT_TYPE = "type";

  /**
   * This stays null in root mode, or when the previous handler was this same object; in those
   * cases endElement never switches handlers.
   */
  protected ContentHandler fSaxHandlerParent = null;
  protected XMLReader fXMLReader = null;
  /**
   * Incremented by startElement and decremented by endElement; it counts elements open inside this
   * fragment.
   */
  protected int fDepthTag = 0;
  /**
   * True when this handler receives the fragment's root start tag; false when it sees only
   * children and returns control on the parent's end tag.
   */
  protected boolean fRootAlreadyReadByParent = true;

  @Override
  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = null;
    declareHandler();
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fDepthTag = 0;
    fXMLReader = pReader;
    // This must be read before declareHandler replaces the reader's handler, or the saved parent
    // would be this handler.
    fSaxHandlerParent = pReader.getContentHandler();
    if (fSaxHandlerParent == this)
      fSaxHandlerParent = null;
    declareHandler();
    fRootAlreadyReadByParent = true;
    // Replaying the start tag the parent received brings the depth to 1, so xStartElement sees the
    // fragment root.
    this.startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = pReader.getContentHandler();
    if (fSaxHandlerParent == this)
      fSaxHandlerParent = null;
    declareHandler();
    // Trace for <list><a/></list> where this handler is installed inside list: start a sets depth
    // 1, end a sets 0, and end list takes it to -1, which restores the parent and forwards
    // </list>.
    fRootAlreadyReadByParent = false;
  }

  @Override
  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      // The depth is raised first, so isRootElt is true inside xStartElement for a top-level
      // element.
      fDepthTag++;
      if (!this.xStartElement(pUri, pLocalName, pQName, pAttributes))
        this.xTagUnknown(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      // A SAXException passes through unchanged; any other failure is wrapped with the element's
      // local name and the original message.
      throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  @Override
  public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      // This skips xEndElement for the parent's own end tag in children mode, where the depth is
      // already 0.
      if (fDepthTag > 0)
        this.xEndElement(pNamespaceURI, pLocalName, pQName);

      fDepthTag--;

      if (fSaxHandlerParent != null) {
        if (fRootAlreadyReadByParent) {
          // Trace for <item><x/></item>: start item 1, start x 2, end x 1, end item 0, so the
          // parent receives </item> to balance the start it saw.
          if (fDepthTag == 0) {
            // The handler is switched before forwarding, so the parent's endElement runs with the
            // reader back in its own state.
            fXMLReader.setContentHandler(fSaxHandlerParent);
            fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
          }
        } else {
          if (fDepthTag == -1) {
            fXMLReader.setContentHandler(fSaxHandlerParent);
            fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
          }
        }
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
    }
  }

  protected void xTagUnknown(String pUri, String pLocalName, String pName, Attributes pAttributes) {

  }

  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {

  }

  protected abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  protected boolean isRootElt() {
    // In element mode this marks the fragment root; in children mode it marks each direct child.
    return fDepthTag == 1;
  }

  protected void declareHandler() {
    // All three init methods call this, so an override changes which handler they install.
    fXMLReader.setContentHandler(this);
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so subclass fields are shared unless a subclass copies
    // them.
    FragmentSaxHandlerBase vClone = (FragmentSaxHandlerBase) super.clone();
    vClone.fSaxHandlerParent = null;
    vClone.fDepthTag = 0;
    vClone.fRootAlreadyReadByParent = true;
    vClone.fXMLReader = null;
    return vClone;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  // Implémentation vide de SAXHandler
  /////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  /**
   * Text content is discarded unless a subclass overrides this.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void endDocument() throws SAXException {
  }

}
