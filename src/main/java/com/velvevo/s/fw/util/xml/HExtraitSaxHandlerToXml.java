/*
 * Performs the same subtree capture as HExtraitSaxHandlerToText but escapes character data through
 * HEncodingXml.hWriteTextValue. Inside CDATA sections it writes the start and end markers and
 * copies the content raw. hSetXmlReader swaps this object in as the reader's content and lexical
 * handler, and start and end tags are written to the StringBuilder while depth is counted. At the
 * closing depth the previous handlers are reinstated and receive that endElement. Namespace
 * declarations are added to a start tag only when the attributes do not already carry them.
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
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class HExtraitSaxHandlerToXml implements ContentHandler, LexicalHandler {

   /**
    * Content handler replaced by hSetXmlReader and put back when the capture ends.
    */
   protected ContentHandler fParent                    = null;
   protected LexicalHandler fLexParent                 = null;
   protected XMLReader      fXMLReader                 = null;
   protected StringBuilder  fStringBuilder             = null;
   protected int            fDepthTag                  = 0;
   /**
    * True between startCDATA and endCDATA; it selects raw copying over escaping in characters.
    */
   protected boolean        fInCdata                   = false;
   /**
    * Builder length just after the latest start tag's '>', compared in endElement to detect
    * elements with no content.
    */
   protected int            fOffsetLastElementInDonnee = 0;
   protected List<String[]> fPrefixMappingList         = null;
   /**
    * Chooses whether the end threshold is depth 0 or depth -1.
    */
   protected boolean        fRootIncluded              = true;

   @Override
   public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // Entities inside CDATA would be read literally, so the text is copied as is. Example: a&b
      // stays a&b inside <![CDATA[...]]> but becomes a&amp;b outside.
      if (fInCdata) {
         fStringBuilder.append(pChar, pStart, pLength);
      } else {
         try {
            // A StringBuilder never throws IOException; the catch only fits the Appendable
            // signature.
            HEncodingXml.hWriteTextValue(fStringBuilder, pChar, pStart, pLength);
         } catch (IOException e) {
         }
      }
   }

   @Override
   public void comment(char[] ch, int start, int length) throws SAXException {
   }

   @Override
   public void endCDATA() throws SAXException {
      // The closing marker is written before the flag is cleared; text after it goes back to being
      // escaped.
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
         if (fDepthTag > 0) {
            // An element with no content since its start tag is collapsed, so <p> becomes <p/>. An
            // element holding only a CDATA section is not treated as empty, because the marker
            // changed the length.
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
         // Example with the root excluded: capture starts inside <w>. An inner <x></x> goes to
         // depth 1 and back to 0 and is written as <x/>. The end of w then sees depth 0, writes
         // nothing, reaches -1 and hands control back.
         if (fDepthTag <= (fRootIncluded ? 0 : -1)) {
            if (fParent != null) {
               // The handlers are restored before forwarding, so the parent's endElement and all
               // later events run with the parent installed.
               fXMLReader.setContentHandler(fParent);
               try {
                  fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
               } catch (Exception vE) {
               }
               fParent.endElement(pNamespaceURI, pLocalName, pQName);
            }
            // Depth and pending namespaces are cleared, while the builder keeps the captured text.
            xReset();
         }
      } catch (Exception pE) {
         throw LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr
               .getMessage(pE));
      }
   }

   @Override
   public void endEntity(String name) throws SAXException {
   }

   @Override
   public void endPrefixMapping(String pPrefix) throws SAXException {
   }

   public StringBuilder hGetStringBuilder() {
      return fStringBuilder;
   }

   public XMLReader hGetXMLReader() {
      return fXMLReader;
   }

   public void hSetStringBuilder(StringBuilder pBuffer) {
      fStringBuilder = pBuffer;
   }

   /**
    * Saves the reader's current content handler as the parent and installs this object. Call it at
    * the point where the capture must begin.
    */
   public final void hSetXmlReader(XMLReader pReader, boolean pRootInclude) {
      fXMLReader = pReader;
      fParent = pReader.getContentHandler();
      fXMLReader.setContentHandler(this);
      try {
         // The lexical handler is swapped through the standard SAX property so that CDATA events
         // reach this object. If that fails, the error is ignored, and CDATA content then arrives
         // as plain characters and is escaped.
         fLexParent = (LexicalHandler) pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
         pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      } catch (Exception e) {
      }
      xReset();
      fRootIncluded = pRootInclude;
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
   public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      try {
         fDepthTag++;
         fStringBuilder.append('<');
         fStringBuilder.append(pQName);
         if ((fPrefixMappingList != null) && (fPrefixMappingList.size() > 0)) {
            String[] vPrefix = null;
            for (int i = 0; i < fPrefixMappingList.size(); i++) {
               vPrefix = fPrefixMappingList.get(i);
               String vAttName;
               // An empty prefix is the default namespace and gives xmlns; any other prefix gives
               // xmlns:prefix.
               if (vPrefix[0].length() > 0) {
                  vAttName = "xmlns:" + vPrefix[0];
               } else {
                  vAttName = "xmlns";
               }
               // An xmlns attribute can already be present when the reader reports namespace
               // declarations among the attributes.
               if (pAttributes.getIndex(vAttName) < 0) { // On n'ajoute pas les ns s'ils sont déjà déclarés dans les attributes
                  fStringBuilder.append(' ');
                  fStringBuilder.append(vAttName);
                  fStringBuilder.append('=');
                  fStringBuilder.append('"');
                  fStringBuilder.append(vPrefix[1]);
                  fStringBuilder.append('"');
               }
            }
            // The list is cleared after every start tag so that each declaration is written only
            // on the element that introduced it.
            fPrefixMappingList.clear();
         }
         for (int i = 0; i < pAttributes.getLength(); i++) {
            fStringBuilder.append(' ');
            fStringBuilder.append(pAttributes.getQName(i));
            fStringBuilder.append('=');
            fStringBuilder.append('"');
            // Values are escaped with &quot; and the other entities, and tabs and line feeds
            // become spaces.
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
      // Recueil des espaces de nom pour les ajouter aux attributs
      if (fPrefixMappingList == null) fPrefixMappingList = new ArrayList<>();
      fPrefixMappingList.add(new String[] {prefix, uri });
   }

}
