/*
 * Turns IXmlWriter calls into SAX events on one wrapped ContentHandler, and passes plain
 * ContentHandler and LexicalHandler calls straight through to it. A tag begun with writeStartTag
 * gathers attributes through writeAttribute into the shared attribute list, and its startElement
 * is sent only by writeEndOpenTag, or by writeEndEmptyTag together with endElement. The stack of
 * tag names supplies the name for those two calls and is popped by writeCloseTag, so start and
 * close calls must nest in order. Text and comments given as CharSequence need the handler to also
 * implement ISerializerHandler.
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

   protected ContentHandler fContentHanlder;
   /**
    * Same object as the handler when it also implements LexicalHandler, else null, in which case
    * the lexical events below are dropped.
    */
   protected LexicalHandler fLexicalHanlder;
   /**
    * Same object as the handler when it implements ISerializerHandler, else null; the CharSequence
    * text and comment calls depend on it.
    */
   protected ISerializerHandler fSerializer;
   /**
    * Attributes of the tag being built; cleared at each tag start and handed to startElement.
    */
   protected AttributesImpl fAtts=new AttributesImpl();
   /**
    * Names of open tags, innermost last; pushed by writeOpenTag and writeStartTag, read by
    * writeEndOpenTag, popped by writeEndEmptyTag and writeCloseTag.
    */
   protected ArrayList<String> fStackTags=new ArrayList<String>();
   
   public XmlWriter2ContentHandler(ContentHandler pHandler){
      fContentHanlder=pHandler;
      fSerializer = (pHandler instanceof ISerializerHandler)?((ISerializerHandler)pHandler):null ;
      fLexicalHanlder = (pHandler instanceof LexicalHandler)?((LexicalHandler)pHandler):null ;
   }

   public void writeAttribute(String pAttName, CharSequence pContent) throws Exception {
      fAtts.addAttribute("", pAttName, pAttName, "CDATA", pContent.toString());
   }

   public void writeCloseTag(String pTagName) throws Exception {
   	// Pops the innermost name without comparing it to pTagName, and endElement uses the given
   	// name; an empty stack makes remove throw IndexOutOfBoundsException.
   	fStackTags.remove(fStackTags.size()-1);
      fContentHanlder.endElement("", pTagName, pTagName);
   }

   public void writeComment(CharSequence pText) throws Exception {
      if (fSerializer!=null) fSerializer.comment(pText);
      else throw new Exception("TODO");
   }
   
   public void writeComment(char[] pCh, int pStart, int pLength) throws Exception{
      // Without an ISerializerHandler this overload sends nothing, whereas the CharSequence
      // overload throws.
      if (fSerializer!=null) fSerializer.comment(pCh, pStart, pLength);
   }
   
   /**
    * Leaves the tag stack untouched and sends start and end with no attributes.
    */
   public void writeEmptyTag(String pTagName) throws Exception {
      fAtts.clear();
      fContentHanlder.startElement("", pTagName, pTagName, fAtts);
      fContentHanlder.endElement("", pTagName, pTagName);
   }

   public void writeEndEmptyTag() throws Exception {
   	// Ends a tag begun by writeStartTag: the attributes gathered since then go into startElement,
   	// and the name is popped because endElement follows at once.
   	String vTagName=fStackTags.remove(fStackTags.size()-1);
      fContentHanlder.startElement("", vTagName, vTagName, fAtts);
      fContentHanlder.endElement("", vTagName, vTagName);
   }

   public void writeEndOpenTag() throws Exception {
   	// Peeks rather than pops, so the later writeCloseTag removes this name.
   	String vTagName=fStackTags.get(fStackTags.size()-1);
      fContentHanlder.startElement("", vTagName, vTagName, fAtts);
   }

   public void writeHeaderXml(String pEncoding) throws Exception {
   }

   public void writeOpenTag(String pTagName) throws Exception {
   	// The element starts at once with an empty attribute list, so attributes written after this
   	// call are not part of this startElement.
   	fStackTags.add(pTagName);
      fAtts.clear();
      fContentHanlder.startElement("", pTagName, pTagName, fAtts);
   }

   /**
    * Only records the name and resets attributes; no SAX event is sent until writeEndOpenTag or
    * writeEndEmptyTag.
    */
   public void writeStartTag(String pTagName) throws Exception {
   	fStackTags.add(pTagName);
   	fAtts.clear();
   }

   public void writeTag(String pTagName, String pContent) throws Exception {
      fAtts.clear();
      fContentHanlder.startElement("", pTagName, pTagName, fAtts);
      writeText(pContent);
      fContentHanlder.endElement("", pTagName, pTagName);
   }

   public void writeText(CharSequence pText) throws Exception {
      if (fSerializer!=null) fSerializer.characters(pText);
      else throw new Exception("TODO");
   }
   
   public void writeText(char[] pCh, int pStart, int pLength) throws Exception{
      // Goes straight to the ContentHandler, so unlike the CharSequence overload it needs no
      // ISerializerHandler.
      fContentHanlder.characters(pCh, pStart, pLength);
   }

   public void writeXmlFragment(CharSequence pFragment) throws Exception {
      // These targets are the JAXP processing instructions that turn output escaping off and back
      // on, so a serializer honouring them writes the fragment unescaped.
      fContentHanlder.processingInstruction("javax.xml.transform.disable-output-escaping",""); // Ecrit directement
      if (fSerializer!=null) fSerializer.characters(pFragment);
      else throw new Exception("TODO");
      fContentHanlder.processingInstruction("javax.xml.transform.enable-output-escaping","");      
   
   }
   
   public void close() throws IOException {
   }
   public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      fContentHanlder.characters(pCh, pStart, pLength);
   }
   public void endDocument() throws SAXException {
      fContentHanlder.endDocument();
   }
   public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
      fContentHanlder.endElement(pUri, pLocalName, pName);
   }
   public void endPrefixMapping(String pPrefix) throws SAXException {
      fContentHanlder.endPrefixMapping(pPrefix);
   }
   public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
      fContentHanlder.ignorableWhitespace(pCh, pStart, pLength); 
   }
   public void processingInstruction(String pTarget, String pData) throws SAXException {
      fContentHanlder.processingInstruction(pTarget, pData); 
   }
   public void setDocumentLocator(Locator pLocator) {
      fContentHanlder.setDocumentLocator(pLocator); 
   }
   public void skippedEntity(String pName) throws SAXException {
      fContentHanlder.skippedEntity(pName);
   }
   public void startDocument() throws SAXException {
      fContentHanlder.startDocument(); 
   }
   public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
      fContentHanlder.startElement(pUri, pLocalName, pName, pAtts);
   }
   public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      fContentHanlder.startPrefixMapping(pPrefix, pUri);
   }

   public void characters(CharSequence pText) throws SAXException {
      if (fSerializer!=null) fSerializer.characters(pText);
      else throw new SAXException("TODO");
   }

   public void comment(char[] pCh, int pStart, int pLength) throws SAXException{
      if (fLexicalHanlder!=null) fLexicalHanlder.comment(pCh, pStart, pLength);
   }

   public void comment(CharSequence pText) throws SAXException {
      if (fSerializer!=null) fSerializer.comment(pText);
      else throw new SAXException("TODO");
   }

   public void endCDATA() throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.endCDATA();
   }

   public void endDTD() throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.endDTD();
   }

   public void endEntity(String pName) throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.endEntity(pName);
   }

   public void startCDATA() throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.startCDATA();  
   }

   public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.startDTD(pName, pPublicId, pSystemId);
   }

   public void startEntity(String pName) throws SAXException {
      if (fLexicalHanlder!=null) fLexicalHanlder.startEntity(pName);
   }
}
