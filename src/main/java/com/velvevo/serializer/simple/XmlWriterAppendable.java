/*
 * Writes XML text straight to an Appendable and accepts both IXmlWriter calls and SAX events on
 * the same output. A SAX startElement writes "<name" and its attributes but no '>', and pushes
 * FALSE onto fSaxTagsOpened. The next child element, text or comment writes the pending '>' and
 * sets that entry to TRUE. endElement then writes "/>" for an entry still FALSE, or "</name>"
 * otherwise. The stack is created on the first SAX call to xSaxCheckEndOpenTag, so pure IXmlWriter
 * use never tracks anything. Once it exists, IXmlWriter methods that write content also close a
 * pending SAX start tag. Tags opened by writeStartTag are not tracked, so the caller must finish
 * them with writeEndOpenTag or writeEndEmptyTag.
 */
package com.velvevo.serializer.simple;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Implémentation de XmlWriter sur un Appendable
 */
public class XmlWriterAppendable implements IXmlWriter {

  protected Appendable fBuf  = null;

  public XmlWriterAppendable(Appendable pBuf) {
    fBuf = pBuf;
  }

  @Override
  public void writeHeaderXml(String pEncoding) throws Exception {
    // A null encoding gives a utf-8 declaration; a given encoding is written as is, without
    // escaping.
    if (pEncoding == null) {
      fBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
    } else {
      fBuf.append("<?xml version=\"1.0\" encoding=\"");
      fBuf.append(pEncoding);
      fBuf.append("\" ?>\n");
    }
  }
  
  @Override
  public void writeAttribute(String pAttName, CharSequence pContents) throws Exception {
    // A null name or value writes nothing, not even the leading space.
    if (pAttName != null && pContents != null) {
      fBuf.append(' ');
      fBuf.append(pAttName);
      fBuf.append("=\"");
      // Escaping turns '"' into &quot;, so the value cannot end the double-quoted attribute early.
      xWriteText(pContents);
      fBuf.append('\"');
    }
  }

  @Override
  public void writeStartTag(String pNomTag) throws Exception {
    // Closes any pending SAX start tag first, so the new element is written as its child.
    xXmlWriterCheckEndOpenTag();
    xWriteStartTag(pNomTag);
  }

  /**
   * The tag is left without '>' so that attributes can follow.
   */
  protected void xWriteStartTag(String pNomTag) throws Exception {
    fBuf.append('<');
    fBuf.append(pNomTag);
  }

  @Override
  public void writeEndOpenTag() throws Exception {
    // Does not update fSaxTagsOpened; xSaxCheckEndOpenTag sets the flag itself before calling
    // this.
    fBuf.append('>');
  }

  @Override
  public void writeEndEmptyTag() throws Exception {
    fBuf.append("/>");
  }

  @Override
  public void writeTag(String pNomTag, String pContenu) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteTag(pNomTag, pContenu);
  }

  protected void xWriteTag(String pNomTag, String pContenu) throws Exception {
    fBuf.append('<');
    fBuf.append(pNomTag);
    fBuf.append('>');
    // Null content gives an empty pair, for example <a></a>.
    if (pContenu != null)
      xWriteText(pContenu);
    fBuf.append("</");
    fBuf.append(pNomTag);
    fBuf.append('>');
  }

  @Override
  public void writeEmptyTag(String pNomTag) throws Exception {
    xXmlWriterCheckEndOpenTag();
    fBuf.append('<');
    fBuf.append(pNomTag);
    fBuf.append("/>");
  }

  @Override
  public void writeCloseTag(String pNomTag) throws Exception {
    // endElement calls this only when the top entry is TRUE, so no pending start tag has to be
    // closed here.
    fBuf.append("</");
    fBuf.append(pNomTag);
    fBuf.append('>');
  }

  @Override
  public void writeOpenTag(String pNomTag) throws Exception {
    xXmlWriterCheckEndOpenTag();
    fBuf.append('<');
    fBuf.append(pNomTag);
    fBuf.append('>');
  }

  @Override
  public void writeText(CharSequence pText) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteText(pText);
  }

  /**
   * Escapes the four characters below. Apostrophes pass through unchanged, so attribute values
   * must stay in double quotes. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
   */
  protected void xWriteText(CharSequence pText) throws Exception {
    // Null text writes nothing.
    if (pText == null)
      return;

    char vCar;
    for (int i = 0; i < pText.length(); i++) {
      vCar = pText.charAt(i);
      switch (vCar) {
      case '\"':
        fBuf.append("&quot;");
        break;
      case '>':
        fBuf.append("&gt;");
        break;
      case '<':
        fBuf.append("&lt;");
        break;
      case '&':
        fBuf.append("&amp;");
        break;
      default:
        fBuf.append(vCar);
      }
    }
  }

  @Override
  public void writeText(char[] pCh, int pStart, int pLength) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteText(pCh, pStart, pLength);
  }

  protected void xWriteText(char[] pCh, int pStart, int pLength) throws Exception {
    // A null array, a non-positive length or a start past the end writes nothing.
    if (pCh == null || pLength <= 0 || pStart >= pCh.length) {
      return;
    }
    // Clamps the end to the array. Example: with an array of length 5, start 3 and length 10 give
    // vEnd 5, so only indexes 3 and 4 are written.
    int vEnd = Math.min(pCh.length, pStart + pLength);
    char vCar;
    for (int i = pStart; i < vEnd; i++) {
      vCar = pCh[i];
      switch (vCar) {
      case '\"':
        fBuf.append("&quot;");
        break;
      case '>':
        fBuf.append("&gt;");
        break;
      case '<':
        fBuf.append("&lt;");
        break;
      case '&':
        fBuf.append("&amp;");
        break;
      default:
        fBuf.append(vCar);
      }
    }
  }

  @Override
  public void writeComment(char[] pCh, int pStart, int pLength) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteComment(pCh, pStart, pLength);
  }

  protected void xWriteComment(char[] pCh, int pStart, int pLength) throws Exception {
    // The delimiters are written even for an empty range, which gives "<!---->"; the contents are
    // copied without escaping.
    fBuf.append("<!--");
    if (pCh != null && pLength > 0 && pStart < pCh.length) {
      int vEnd = Math.min(pCh.length, pStart + pLength);
      char vCar;
      for (int i = pStart; i < vEnd; i++) {
        vCar = pCh[i];
        fBuf.append(vCar);
      }
    }
    fBuf.append("-->");
  }

  @Override
  public void writeComment(CharSequence pComment) throws Exception {
    xXmlWriterCheckEndOpenTag();
    xWriteComment(pComment);
  }

  protected void xWriteComment(CharSequence pComment) throws Exception {
    fBuf.append("<!--");
    // Per the Appendable contract, a null comment is appended as the four characters "null".
    fBuf.append(pComment);
    fBuf.append("-->");
  }
  
  @Override
  public void writeXmlFragment(CharSequence pFragment) throws Exception {
    xXmlWriterCheckEndOpenTag();
    // Appended verbatim, with no escaping.
    fBuf.append(pFragment);
  }  

  @Override
  public void close() throws IOException {
    // Only a Closeable target is closed; for example, a StringBuilder is left as is.
    if (fBuf instanceof Closeable) {
      ((Closeable) fBuf).close();
    }
  }

  /**
   * One entry per open SAX element; FALSE means "<name" was written and its '>' is still pending,
   * and TRUE means it was written.
   */
  protected List<Boolean> fSaxTagsOpened = null; // Est initialisé au premier appel SAX

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pCh, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void characters(CharSequence pText) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteText(pText);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void comment(CharSequence pText) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pText);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
    try {
      xSaxCheckEndOpenTag();
      xWriteComment(pCh, pStart, pLength);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    // Nothing

  }

  @Override
  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    try {
      // Example: startElement a, then endElement, gives "<a/>". startElement a, then characters
      // "x", then endElement gives "<a>x</a>", because the text set the flag to TRUE.
      int vLastIdx = fSaxTagsOpened.size() - 1;
      if (fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) {
        writeEndEmptyTag();
      } else {
        writeCloseTag(pName);
      }
      fSaxTagsOpened.remove(vLastIdx);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    // Nothing

  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    // Ignorable whitespace is written and escaped like ordinary text.
    characters(pCh, pStart, pLength);

  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    // Nothing

  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    // Nothing
  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    // Nothing
  }

  @Override
  public void startDocument() throws SAXException {
    // Nothing

  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    try {
      // This closes the parent's pending tag; only then is this element's FALSE entry pushed,
      // which keeps its own tag open for attributes.
      xSaxCheckEndOpenTag();
      fSaxTagsOpened.add(Boolean.FALSE);
      xWriteStartTag(pName);
      for (int i = 0; i < pAtts.getLength(); i++) {
        // Attributes are written by qualified name, and writeAttribute skips null values.
        writeAttribute(pAtts.getQName(i), pAtts.getValue(i));
      }
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  protected void xSaxCheckEndOpenTag() throws Exception {
    // The stack is created lazily on the first SAX call that goes through here.
    if (fSaxTagsOpened == null) {
      // L'initialisation n'a lieu que si l'on a des appels sax. Sinon cela signifie qu'il n'y a que des appels à XmlWriter
      fSaxTagsOpened = new ArrayList<Boolean>(24);
    }
    int vLastIdx = fSaxTagsOpened.size() - 1;
    if (vLastIdx >= 0 && fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) {
      fSaxTagsOpened.set(vLastIdx, Boolean.TRUE);
      writeEndOpenTag();
    }
  }

  protected void xXmlWriterCheckEndOpenTag() throws Exception {
    if (fSaxTagsOpened == null) {
      // Before any SAX call there is nothing to close.
      return;
    }
    int vLastIdx = fSaxTagsOpened.size() - 1;
    if (vLastIdx >= 0 && fSaxTagsOpened.get(vLastIdx) == Boolean.FALSE) {
      fSaxTagsOpened.set(vLastIdx, Boolean.TRUE);
      writeEndOpenTag();
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    // Nothing
  }

  @Override
  public void endCDATA() throws SAXException {
    // Nothing

  }

  @Override
  public void endDTD() throws SAXException {
    // Nothing

  }

  @Override
  public void endEntity(String pName) throws SAXException {
    // Nothing

  }

  @Override
  public void startCDATA() throws SAXException {
    // Nothing

  }

  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
    // Nothing

  }

  @Override
  public void startEntity(String pName) throws SAXException {
    // Nothing

  }

  /**
   * Gives access to the target, for example to read the text built up in a StringBuilder.
   */
  public Appendable getAppendable() {
    return fBuf;
  }

  
  

}
