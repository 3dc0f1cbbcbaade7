/*
 * Turns IXmlWriter calls into SAX events on a wrapped ContentHandler, and passes SAX events it
 * receives straight through to that handler. Each tag write becomes startElement/endElement with
 * an empty namespace URI and the tag name as both local and qualified name. Attributes collect in
 * the shared fAtts between writeStartTag and writeEndOpenTag or writeEndEmptyTag, which send the
 * deferred startElement. fStackTags keeps the names pushed by writeOpenTag and writeStartTag so
 * that the end calls can recover them. Text and comments given as a CharSequence reach the handler
 * only when it also implements ISerializerHandler, and lexical events only when it implements
 * LexicalHandler.
 */
package com.velvevo.serializer.simple;

import com.velvevo.serializer.ISerializerHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XmlWriter2ContentHandler implements IXmlWriter {

  /**
   * The wrapped handler that receives every element, text and pass-through SAX event.
   */
  protected ContentHandler     fContentHanlder;
  protected LexicalHandler     fLexicalHanlder;
  protected ISerializerHandler fSerializer;
  /**
   * Reused for every element, so each method that starts an element clears it or sends what
   * writeAttribute calls have added since the last writeStartTag.
   */
  protected AttributesImpl     fAtts     = new AttributesImpl();
  /**
   * Names pushed by writeOpenTag and writeStartTag, and popped by writeCloseTag and
   * writeEndEmptyTag.
   */
  protected ArrayList<String>  fStackTags = new ArrayList<>();

  public XmlWriter2ContentHandler(ContentHandler pHandler) {
    fContentHanlder = pHandler;
    // Both casts give null when the handler lacks that interface, and each method that uses them
    // checks for null first.
    fSerializer = (pHandler instanceof ISerializerHandler) ? (ISerializerHandler) pHandler : null;
    fLexicalHanlder = (pHandler instanceof LexicalHandler) ? (LexicalHandler) pHandler : null;
  }

  @Override
  public void writeAttribute(String pAttName, CharSequence pContents) throws Exception {
    // Namespace is empty and pAttName is both local and qualified name; a null pContents throws
    // NullPointerException from toString.
    fAtts.addAttribute("", pAttName, pAttName, null, pContents.toString());
  }

  @Override
  public void writeCloseTag(String pTagName) throws Exception {
    // Pops the last pushed name but sends the pTagName argument in the event; on an empty stack
    // remove(-1) throws IndexOutOfBoundsException.
    fStackTags.remove(fStackTags.size() - 1);
    fContentHanlder.endElement("", pTagName, pTagName);
  }

  @Override
  public void writeComment(CharSequence pText) throws Exception {
    if (fSerializer != null) {
      fSerializer.comment(pText);
      return;
    }
    throw new Exception("TODO");
  }

  @Override
  public void writeComment(char[] pCh, int pStart, int pLength) throws Exception {
    if (fSerializer != null) {
      fSerializer.comment(pCh, pStart, pLength);
    }

  }

  @Override
  public void writeEmptyTag(String pTagName) throws Exception {
    // Clearing drops attributes left from earlier writeAttribute calls; the stack is not touched
    // because the element is closed at once.
    fAtts.clear();
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
    fContentHanlder.endElement("", pTagName, pTagName);
  }

  @Override
  public void writeEndEmptyTag() throws Exception {
    // Pops rather than peeks because the element ends here. Example: writeStartTag("a"),
    // writeAttribute("x","1"), writeEndEmptyTag() sends startElement a with x="1", then endElement
    // a, and the stack returns to its earlier depth.
    String vTagName = fStackTags.remove(fStackTags.size() - 1);
    fContentHanlder.startElement("", vTagName, vTagName, fAtts);
    fContentHanlder.endElement("", vTagName, vTagName);
  }

  @Override
  public void writeEndOpenTag() throws Exception {
    // Peeks without popping so that a later writeCloseTag can pop the same name.
    String vTagName = fStackTags.get(fStackTags.size() - 1);
    fContentHanlder.startElement("", vTagName, vTagName, fAtts);

  }

  @Override
  public void writeHeaderXml(String pEncoding) throws Exception {
    // pas de header dans ce contexte

  }

  @Override
  public void writeOpenTag(String pTagName) throws Exception {
    fStackTags.add(pTagName);
    // The element is started at once, so it never carries attributes.
    fAtts.clear();
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
  }

  @Override
  public void writeStartTag(String pTagName) throws Exception {
    // Nothing is sent yet; startElement waits for writeEndOpenTag or writeEndEmptyTag so that
    // writeAttribute calls can add to fAtts first.
    fStackTags.add(pTagName);
    fAtts.clear();

  }

  @Override
  public void writeTag(String pTagName, String pContents) throws Exception {
    // Not pushed on fStackTags, so no writeCloseTag is expected for this element.
    fAtts.clear();
    fContentHanlder.startElement("", pTagName, pTagName, fAtts);
    // Goes through writeText(CharSequence), so it needs an ISerializerHandler like that method
    // does.
    writeText(pContents);
    fContentHanlder.endElement("", pTagName, pTagName);

  }

  @Override
  public void writeText(CharSequence pText) throws Exception {
    if (fSerializer != null) {
      fSerializer.characters(pText);
      return;
    }
    throw new Exception("TODO");
  }

  @Override
  public void writeText(char[] pCh, int pStart, int pLength) throws Exception {
    // The char[] form goes straight to the ContentHandler and works with any handler.
    fContentHanlder.characters(pCh, pStart, pLength);

  }

  @Override
  public void writeXmlFragment(CharSequence pText) throws Exception { 
    // These processing instructions use the javax.xml.transform output-escaping targets; a
    // serializer that honours them writes the text between them without escaping.
    fContentHanlder.processingInstruction("javax.xml.transform.disable-output-escaping", "");
    if (fSerializer != null) {
      fSerializer.characters(pText);
      fContentHanlder.processingInstruction("javax.xml.transform.enable-output-escaping", "");
      return;
    }
    throw new Exception("TODO");
  }
  
  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fContentHanlder.characters(pCh, pStart, pLength);

  }

  @Override
  public void endDocument() throws SAXException {
    fContentHanlder.endDocument();

  }

  @Override
  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    fContentHanlder.endElement(pUri, pLocalName, pName);

  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fContentHanlder.endPrefixMapping(pPrefix);

  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    fContentHanlder.ignorableWhitespace(pCh, pStart, pLength);

  }

  @Override
  public void processingInstruction(String pTarget, String pData) throws SAXException {
    fContentHanlder.processingInstruction(pTarget, pData);

  }

  @Override
  public void setDocumentLocator(Locator pLocator) {
    fContentHanlder.setDocumentLocator(pLocator);

  }

  @Override
  public void skippedEntity(String pName) throws SAXException {
    fContentHanlder.skippedEntity(pName);
  }

  @Override
  public void startDocument() throws SAXException {
    fContentHanlder.startDocument();

  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    fContentHanlder.startElement(pUri, pLocalName, pName, pAtts);

  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fContentHanlder.startPrefixMapping(pPrefix, pUri);

  }

  @Override
  public void characters(CharSequence pText) throws SAXException {
    if (fSerializer != null) {
      fSerializer.characters(pText);
      return;
    }
    throw new SAXException("TODO");
  }

  @Override
  public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
    // With no LexicalHandler, the comment and the other lexical events below are dropped without
    // error.
    if (fLexicalHanlder != null) {
      fLexicalHanlder.comment(pCh, pStart, pLength);
    }

  }

  @Override
  public void comment(CharSequence pText) throws SAXException {
    if (fSerializer != null) {
      fSerializer.comment(pText);
      return;
    }
    throw new SAXException("TODO");
  }

  @Override
  public void endCDATA() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endCDATA();
    }

  }

  @Override
  public void endDTD() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endDTD();
    }

  }

  @Override
  public void endEntity(String pName) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.endEntity(pName);
    }

  }

  @Override
  public void startCDATA() throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startCDATA();
    }

  }
  
  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startDTD(pName, pPublicId, pSystemId);
    }
    
  }

  @Override
  public void startEntity(String pName) throws SAXException {
    if (fLexicalHanlder != null) {
      fLexicalHanlder.startEntity(pName);
    }
    
  }

  /**
   * Does nothing, so the wrapped handler stays open.
   */
  @Override
  public void close() throws IOException {
    
    
  }


}
