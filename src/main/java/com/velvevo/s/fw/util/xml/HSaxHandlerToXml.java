/*
 * Serialises every SAX event it receives back into XML text in a StringBuilder, with no depth
 * tracking and no handler switching. It writes each element with its namespace declarations and
 * escaped attributes, escaped character data, and CDATA sections with their markers. Comments,
 * processing instructions, DTD events and ignorable whitespace write nothing. The builder is given
 * through the constructor or hSetStringBuilder and read back with hGetStringBuilder after parsing.
 */
package com.velvevo.s.fw.util.xml;

import eu.velvevo.commons.log.LogMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * ContentHandler qui écrit tous les événements dans une séquence XML, en sauvant toutes les données au
 * format XML dans un StringBuilder (en fait un contenthandler xml -> xml!)
 */
public class HSaxHandlerToXml implements ContentHandler, LexicalHandler {

   /**
    * Output builder, which must be set before the first event.
    */
   protected StringBuilder fStringBuilder             = null;
   /**
    * Set by startCDATA and cleared by endCDATA; it chooses raw copying over escaping.
    */
   protected boolean       fInCdata                   = false;
   /**
    * Builder length just after the latest start tag, used by endElement to detect elements with no
    * content.
    */
   protected int           fOffsetLastElementInDonnee = 0;
   /**
    * Pending [prefix, uri] pairs, written onto the next start tag.
    */
   protected List          fPrefixMappingList         = null;

   public HSaxHandlerToXml() {
   }

   /**
    * Keeps the given builder itself, so every append shows up in the caller's builder.
    */
   public HSaxHandlerToXml(StringBuilder pBuffer) {
      fStringBuilder = pBuffer;
   }

   @Override
   public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // CDATA content is copied as is. Outside CDATA, hWriteTextValue escapes quotes, the
      // ampersand, angle brackets and the apostrophe.
      if (fInCdata) {
         fStringBuilder.append(pChar, pStart, pLength);
      } else {
         try {
            HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
         } catch (IOException vE) {
         }
      }
   }

   @Override
   public void comment(char[] ch, int start, int length) throws SAXException {
   }

   @Override
   public void endCDATA() throws SAXException {
      fStringBuilder.append("]]>");
      fInCdata = false;
   }

   @Override
   public void endDocument() throws SAXException {
   }

   @Override
   public void endDTD() throws SAXException {
   }

   @Override
   public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      try {
         // Closing right after a start tag replaces its '>' with '/' and adds '>'. Example: for
         // <a><b></b></a>, b's end turns "<a><b>" (offset 6) into "<a><b/>" (length 7). a's end
         // then sees 6 differ from 7 and writes </a>.
         if (fOffsetLastElementInDonnee == fStringBuilder.length()) {
            if (fStringBuilder.length() > 0) {
               fStringBuilder.setCharAt(fStringBuilder.length() - 1, '/');
               fStringBuilder.append('>');
            }
         } else {
            fStringBuilder.append("</");
            fStringBuilder.append(pQName);
            fStringBuilder.append('>');
         }
      } catch (Exception pE) {
         // Any failure is rethrown as a SAXException naming the element, built through LogMgr.
         throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr
               .getMessage(pE));
      }
   }

   @Override
   public void endEntity(String name) throws SAXException {
   }

   @Override
   public void endPrefixMapping(String prefix) throws SAXException {
   }

   public final StringBuilder hGetStringBuilder() {
      return fStringBuilder;
   }

   public void hSetStringBuilder(StringBuilder pBuffer) {
      fStringBuilder = pBuffer;
   }

   @Override
   public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      // ignorer les ignorable whitespace
   }

   @Override
   public void processingInstruction(String target, String data) throws SAXException {
   }

   @Override
   public void setDocumentLocator(Locator locator) {
   }

   @Override
   public void skippedEntity(String name) throws SAXException {
   }

   @Override
   public void startCDATA() throws SAXException {
      // The markers are written so the section survives, and characters between them are not
      // escaped while the flag is set.
      fStringBuilder.append("<![CDATA[");
      fInCdata = true;
   }

   @Override
   public void startDocument() throws SAXException {
   }

   @Override
   public void startDTD(String name, String publicId, String systemId) throws SAXException {
   }

   @Override
   public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      try {
         fStringBuilder.append('<');
         fStringBuilder.append(pQName);
         // Namespace declarations gathered since the previous start tag belong to this element.
         // An empty prefix is the default namespace and is written as a bare "xmlns".
         if ((fPrefixMappingList != null) && (fPrefixMappingList.size() > 0)) {
            String[] vPrefix = null;
            for (int i = 0; i < fPrefixMappingList.size(); i++) {
               vPrefix = (String[]) fPrefixMappingList.get(i);
               fStringBuilder.append(" xmlns");
               if (vPrefix[0].length() > 0) fStringBuilder.append(':').append(vPrefix[0]);
               fStringBuilder.append("=\"");
               fStringBuilder.append(vPrefix[1]);
               fStringBuilder.append('"');
            }
            fPrefixMappingList.clear();
         }
         // Attributes come after the namespace declarations. Values go through
         // hWriteAttributValue, so a double quote inside a value becomes &quot; and cannot end the
         // attribute.
         for (int i = 0; i < pAttributes.getLength(); i++) {
            fStringBuilder.append(' ');
            fStringBuilder.append(pAttributes.getQName(i));
            fStringBuilder.append("=\"");
            HEncodingXml.hWriteAttributValue(fStringBuilder, pAttributes.getValue(i));
            fStringBuilder.append('"');
         }
         fStringBuilder.append('>');
         fOffsetLastElementInDonnee = fStringBuilder.length();
      } catch (Exception pE) {
         throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(pE));
      }
   }

   @Override
   public void startEntity(String name) throws SAXException {
   }

   @Override
   public void startPrefixMapping(String prefix, String uri) throws SAXException {
      // The list is created on the first mapping, and pairs accumulate until the next
      // startElement.
      if (fPrefixMappingList == null) fPrefixMappingList = new ArrayList();
      fPrefixMappingList.add(new String[] {prefix, uri });
   }

}
