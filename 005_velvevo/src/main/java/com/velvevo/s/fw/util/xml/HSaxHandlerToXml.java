/*
 * Rebuilds XML text from SAX content and lexical events, appending everything to a StringBuffer
 * that must be supplied through the constructor or hSetStringBuffer before parsing starts.
 * Namespace declarations reported by startPrefixMapping are held until the next startElement,
 * which writes them together with the attributes. Text is escaped through HEncodingXml, except
 * inside CDATA sections, which are copied raw between their markers. An element that receives no
 * content is written in the short form <a/>. Comments, processing instructions, ignorable
 * whitespace, DTD events and entity events are all dropped.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

@SuppressWarnings("unchecked")
public class HSaxHandlerToXml implements ContentHandler, LexicalHandler {

  protected StringBuffer fStringBuffer = null;

  protected boolean fInCdata = false;

  /**
   * Buffer length just after the last '>' written by startElement; endElement compares the current
   * length against it to tell whether the element received any content.
   */
  protected int fOffsetLastElementInDonnee = 0;

  /**
   * Pending [prefix, uri] pairs, created on first use and emptied each time a start tag writes
   * them out.
   */
  protected List fPrefixMappingList = null;

  public HSaxHandlerToXml(){
    super();
  }
  
  public HSaxHandlerToXml(StringBuffer pBuffer){
    super();
    fStringBuffer = pBuffer;
  }

  public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Inside CDATA the characters are copied unescaped, because the section's markers already
    // delimit them.
    if (fInCdata) fStringBuffer.append(pChar, pStart, pLength);
    else HEncodingXml.hWriteTextValue(fStringBuffer,pChar, pStart, pLength);
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
  }

  public void endCDATA() throws SAXException {
    fStringBuffer.append("]]>");
    fInCdata = false;
  }

  public void endDocument() throws SAXException {
  }

  public void endDTD() throws SAXException {
  }

  public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try{
      //c'est un noeud vide
        if (fOffsetLastElementInDonnee == fStringBuffer.length()){
          // Guards the index when endElement arrives with an empty buffer while the offset is
          // still 0.
          if (fStringBuffer.length() > 0){
            fStringBuffer.setCharAt(fStringBuffer.length()-1,'/');
            fStringBuffer.append('>');
          }
        }else{
          fStringBuffer.append("</");
          fStringBuffer.append(pQName);
          fStringBuffer.append('>');
        }
    }catch (Exception e) {
      throw (SAXException)HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément "+pLocalName), HLogMgr.hGetMessage(e));
    }

  }

  public void endEntity(String name) throws SAXException {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public final StringBuffer hGetStringBuffer() {
    return fStringBuffer;
  }

  public void hSetStringBuffer(StringBuffer pBuffer) {
    fStringBuffer = pBuffer;
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void skippedEntity(String name) throws SAXException {
  }

  public void startCDATA() throws SAXException {
    fStringBuffer.append("<![CDATA[");
    fInCdata = true;
  }

  public void startDocument() throws SAXException {
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException {
  }

  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    String[] vPrefix = null;
    try{
      fStringBuffer.append('<');
      fStringBuffer.append(pQName);

      if (fPrefixMappingList != null && fPrefixMappingList.size() > 0){
        for (int i = 0; i < fPrefixMappingList.size(); i++){
          vPrefix = (String[])fPrefixMappingList.get(i);
          fStringBuffer.append(" xmlns");
          // An empty prefix is the default namespace and yields a plain xmlns attribute with no
          // colon.
          if (!"".equals(vPrefix[0])) fStringBuffer.append(':').append(vPrefix[0]);
          fStringBuffer.append("=\"");
          fStringBuffer.append(vPrefix[1]);
          fStringBuffer.append('\"');
        }
        // Cleared so the declarations are written only on this element, not repeated on later
        // siblings or children.
        fPrefixMappingList.clear();
      }

      for (int i = 0; i < pAttributes.getLength(); i++){
        fStringBuffer.append(' ');
        fStringBuffer.append(pAttributes.getQName(i));
        fStringBuffer.append("=\"");
        HEncodingXml.hWriteAttributValue(fStringBuffer, pAttributes.getValue(i));
        fStringBuffer.append('\"');
      }
      fStringBuffer.append('>');
      fOffsetLastElementInDonnee = fStringBuffer.length();
    }catch (Exception e){
      // Any failure while writing is rethrown as a SAXException naming the element's local name.
      throw (SAXException)HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément "+pLocalName), HLogMgr.hGetMessage(e));
    }

  }

  public void startEntity(String name) throws SAXException {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Several calls before one startElement accumulate, so every mapping declared on that element
    // is written on its start tag.
    if (fPrefixMappingList == null) fPrefixMappingList = new ArrayList();
    fPrefixMappingList.add(new String[] {prefix, uri});
  }

}
