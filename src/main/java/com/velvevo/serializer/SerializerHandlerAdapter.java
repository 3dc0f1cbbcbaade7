/*
 * Forwards each ISerializerHandler call to one of the two SAX handlers given at construction.
 * Document, element, text, prefix and whitespace events go to the ContentHandler, while DTD,
 * entity, CDATA and comment events go to the LexicalHandler. The two CharSequence overloads first
 * turn their text into a char array so that the plain SAX methods can take it.
 */
package com.velvevo.serializer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Présente un ContentHandler/LexicalHandler de bibliothèque (XMLSerializer) comme un ISerializerHandler.
 */
public class SerializerHandlerAdapter implements ISerializerHandler {
  /**
   * Target of the document, element, text and prefix events.
   */
  protected final ContentHandler fCh;
  /**
   * Target of the DTD, entity, CDATA and comment events only.
   */
  protected final LexicalHandler fLh;

  public SerializerHandlerAdapter(ContentHandler pCh, LexicalHandler pLh) {
    fCh = pCh;
    fLh = pLh;
  }

  public void characters(CharSequence pText) throws SAXException {
    // toString makes a String from any CharSequence, such as a StringBuilder; its whole length is
    // then sent from offset 0 in one characters call, so "abc" becomes the array a, b, c with
    // start 0 and length 3.
    String vText = pText.toString();
    fCh.characters(vText.toCharArray(), 0, vText.length());
  }

  public void comment(CharSequence pText) throws SAXException {
    // Same conversion as the CharSequence characters overload, but the text goes to the lexical
    // handler as a comment.
    String vText = pText.toString();
    fLh.comment(vText.toCharArray(), 0, vText.length());
  }

  public void setDocumentLocator(Locator pLocator) {
    fCh.setDocumentLocator(pLocator);
  }

  public void startDocument() throws SAXException {
    fCh.startDocument();
  }

  public void endDocument() throws SAXException {
    fCh.endDocument();
  }

  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fCh.startPrefixMapping(pPrefix, pUri);
  }

  public void endPrefixMapping(String pPrefix) throws SAXException {
    fCh.endPrefixMapping(pPrefix);
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fCh.startElement(pUri, pLocalName, pQName, pAtts);
  }

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    fCh.endElement(pUri, pLocalName, pQName);
  }

  /**
   * Unlike the CharSequence overload, this one passes the caller's array range on unchanged.
   */
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fCh.characters(pCh, pStart, pLength);
  }

  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    fCh.ignorableWhitespace(pCh, pStart, pLength);
  }

  public void processingInstruction(String pTarget, String pData) throws SAXException {
    fCh.processingInstruction(pTarget, pData);
  }

  public void skippedEntity(String pName) throws SAXException {
    fCh.skippedEntity(pName);
  }

  public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
    fLh.startDTD(pName, pPublicId, pSystemId);
  }

  public void endDTD() throws SAXException {
    fLh.endDTD();
  }

  public void startEntity(String pName) throws SAXException {
    fLh.startEntity(pName);
  }

  public void endEntity(String pName) throws SAXException {
    fLh.endEntity(pName);
  }

  public void startCDATA() throws SAXException {
    fLh.startCDATA();
  }

  public void endCDATA() throws SAXException {
    fLh.endCDATA();
  }

  public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
    fLh.comment(pCh, pStart, pLength);
  }
}
