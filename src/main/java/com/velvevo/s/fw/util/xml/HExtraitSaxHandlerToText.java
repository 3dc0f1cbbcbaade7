/*
 * Captures, as XML text, the subtree from the current point of a SAX parse. hSetXmlReader installs
 * this object as the reader's content and lexical handler in place of the current ones.
 * startElement and endElement then serialise tags into the StringBuilder while counting depth.
 * When the depth reaches its threshold, endElement puts the saved handlers back and forwards that
 * end event to the previous content handler. Character data is appended without entity escaping,
 * while attribute values go through HEncodingXml, and comments, CDATA markers, processing
 * instructions and DTD events write nothing. A builder must be supplied through hSetStringBuilder
 * before events arrive.
 */
package com.velvevo.s.fw.util.xml;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * ContentHandler qui extrait les éléments dans une séquence XML en sauvant toutes les données au
 * format XML dans un StringBuilder.
 */
public class HExtraitSaxHandlerToText implements ContentHandler, LexicalHandler {

   /**
    * The content handler that was active on the reader before hSetXmlReader; it is reinstated when
    * the capture ends.
    */
   protected ContentHandler   fParent                  = null;
   protected LexicalHandler   fLexParent               = null;
   protected XMLReader        fXMLReader               = null;
   protected StringBuilder    fStringBuilder           = null;
   /**
    * Count of open elements since the last reset. It reaches -1 when the root is excluded and the
    * enclosing element ends.
    */
   protected int              fDepthTag                = 0;
   /**
    * Builder length right after the last start tag's '>'. If it is still equal at endElement, the
    * element had no content and is closed as an empty tag.
    */
   protected int              fOffsetLastElementInDonnee = 0;
   /**
    * Pending [prefix, uri] pairs from startPrefixMapping, written as xmlns attributes on the next
    * start tag.
    */
   protected List             fPrefixMappingList       = null;

   /**
    * Whether the first element seen after hSetXmlReader belongs to the capture; it selects the
    * depth at which control goes back.
    */
   protected boolean          fRootIncluded            = true;

   public HExtraitSaxHandlerToText() {
   }

   @Override
   public final void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // Text is appended exactly as received, with no entity escaping.
      fStringBuilder.append(pChar, pStart, pLength);
   }

   @Override
   public void comment(char[] ch, int start, int length) throws SAXException {
   }

   @Override
   public void endCDATA() throws SAXException {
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
         if (fDepthTag > 0) {
            // If nothing was written since the start tag, the trailing '>' is turned into '/' and
            // a '>' is added, so <a> becomes <a/>.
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
         }
         fDepthTag--;
         // With the root included, the switch happens before the root's start tag: the root's
         // start gives depth 1, and its end gives 0, which returns control. With the root
         // excluded, the switch happens inside an open element. Its children go to depth 1 and
         // back to 0, and then that element's end finds depth 0, writes no tag, drops to -1 and
         // returns control.
         if (fDepthTag <= (fRootIncluded ? 0 : -1)) {

            if (fParent != null) {
               // The previous handlers are restored before forwarding so that the parent receives
               // the rest of the document. A failure to set the lexical property is ignored.
               fXMLReader.setContentHandler(fParent);
               try {
                  fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
               } catch (Exception e) {
               }
               fParent.endElement(pNamespaceURI, pLocalName, pQName);
            }
            // Clears depth and pending namespaces so the object can be installed again; the
            // builder is left for the caller to read.
            xReset();
         }
      } catch (Exception pE) {
         // Any failure, including one from the parent's endElement, is rethrown as a SAXException
         // naming the element, built through LogMgr.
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

   public final XMLReader hGetXMLReader() {
      return fXMLReader;
   }

   public void hSetStringBuilder(StringBuilder pBuffer) {
      fStringBuilder = pBuffer;
   }

   public final void hSetXmlReader(XMLReader pReader, boolean pRootIncluded) {
      // Call this at the point of the parse where the capture should begin; the reader's current
      // content handler becomes the one resumed afterwards.
      fXMLReader = pReader;
      fParent = pReader.getContentHandler();
      fXMLReader.setContentHandler(this);
      try {
         // The lexical handler is read and replaced through the standard SAX property. If the
         // reader rejects the property, the exception is swallowed and fLexParent may stay null.
         fLexParent = (LexicalHandler) pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
         pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      } catch (Exception e) {
      }
      // The reset runs before fRootIncluded is set; fOffsetLastElementInDonnee is not reset.
      xReset();
      fRootIncluded = pRootIncluded;
   }

   protected void xReset() {
      fDepthTag = 0;
      if (fPrefixMappingList != null) fPrefixMappingList.clear();
   }

   @Override
   public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      // ignorer les ignorable whitespace
      LogMgr.publishTrace("IgnoreWhiteSpace" + new String(ch, start, length));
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
         fDepthTag++;
         fStringBuilder.append('<');
         fStringBuilder.append(pQName);
         // SAX reports prefix mappings before the startElement they apply to, so the pending pairs
         // are written on this tag and then cleared. An empty prefix yields xmlns="uri"; any other
         // prefix yields xmlns:prefix="uri".
         if ((fPrefixMappingList != null) && (fPrefixMappingList.size() > 0)) {
            String[] vPrefix = null;
            for (int i = 0; i < fPrefixMappingList.size(); i++) {
               vPrefix = (String[]) fPrefixMappingList.get(i);
               fStringBuilder.append(vPrefix[0].length() == 0 ? " xmlns" : " xmlns:");
               fStringBuilder.append(vPrefix[0]);
               fStringBuilder.append("=\"");
               fStringBuilder.append(vPrefix[1]);
               fStringBuilder.append('"');
            }
            fPrefixMappingList.clear();
         }
         for (int i = 0; i < pAttributes.getLength(); i++) {
            fStringBuilder.append(' ');
            fStringBuilder.append(pAttributes.getQName(i));
            fStringBuilder.append('=');
            fStringBuilder.append('"');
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
      // The list is created on the first mapping and reused; entries accumulate until the next
      // start tag.
      if (fPrefixMappingList == null) fPrefixMappingList = new ArrayList();
      fPrefixMappingList.add(new String[] {prefix, uri });
   }

}
