/*
 * Replays one cached item as SAX events, so code that expects an XML parser can consume the item
 * without any text being parsed. The class is both the XMLReader and the InputSource handed to it.
 * parse ignores its argument and walks fItemCache, emitting a single item element whose attributes
 * come from the cache header. It then emits one child element per stored field. One attribute
 * buffer is shared and reset before each element, so the attributes of one element never leak into
 * the next.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class XItemCacheReader extends InputSource implements XMLReader {

  /**
   * Source of every event; set once by the constructor and read on each parse call.
   */
  protected XItemCache fItemCache = null;

  /**
   * Reusable attribute list passed to each startElement; its content is only valid until the next
   * hReset.
   */
  protected HXmlParserAttributes fXmlAttrs = new HXmlParserAttributes(10);

  protected ContentHandler fContentHandler = null;

  protected ErrorHandler fErrorHandler = null;

  public XItemCacheReader(XItemCache pItemCache) {
    fItemCache = pItemCache;
  }
  
  /**
   * Features, properties, entity resolver and DTD handler are not supported: getters return false
   * or null and setters do nothing.
   */
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return false;
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return null;
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  public void setEntityResolver(EntityResolver resolver) {
  }

  public EntityResolver getEntityResolver() {
    return null;
  }

  public void setDTDHandler(DTDHandler handler) {
  }

  public DTDHandler getDTDHandler() {
    return null;
  }

  public void setContentHandler(ContentHandler pHandler) {
    fContentHandler = pHandler;
  }

  public ContentHandler getContentHandler() {
    return fContentHandler;
  }

  public void setErrorHandler(ErrorHandler pHandler) {
    fErrorHandler = pHandler;
  }

  public ErrorHandler getErrorHandler() {
    return fErrorHandler;
  }

  /**
   * setContentHandler must be called first, because every event goes to fContentHandler.
   */
  public void parse(InputSource input) throws java.io.IOException, org.xml.sax.SAXException {
    try {
      fContentHandler.startDocument();
      
      // The null flag drives the status attribute: a null item gives "-1", any other item gives
      // "1".
      final boolean vIsNull = fItemCache.hIsNull();
      fXmlAttrs.hReset();
      fXmlAttrs.hAdd("", "cd", "cd", fItemCache.hGetCode());
      fXmlAttrs.hAdd("", "sp", "sp", fItemCache.hGetSpace());
      String vSign = fItemCache.hGetSignature();
      // sgn is emitted only when the cache holds a signature.
      if(vSign!=null) fXmlAttrs.hAdd("", "sgn", "sgn", vSign);
      fXmlAttrs.hAdd("", "status", "status", vIsNull ? "-1" : "1");
      // cdSs and spSs are added only when a type URI is stored and the workspace resolves it to a
      // type; otherwise both are omitted.
      if(fItemCache.fUriSs!=IHItemDef.URI_NULL) {
        IHItemType vItemType = fItemCache.fWsp.hGetItemType(fItemCache.fUriSs);
        if(vItemType!=null) {
          fXmlAttrs.hAdd("", "cdSs", "cdSs", vItemType.hGetCode());
          fXmlAttrs.hAdd("", "spSs", "spSs", vItemType.hGetSpace());
        }
      }
      fContentHandler.startElement("", "item", "item", fXmlAttrs);
      fXmlAttrs.hReset();
      // fAttrs is a flat array of four slots per field: kind, namespace, name and value. With a
      // length of 8, the loop visits i=0 and i=4, so two fields are emitted.
      if(fItemCache.fAttrs!=null) {
        int vLen = fItemCache.fAttrs.length;
        for(int i=0; i<vLen; i+=4) {
          fXmlAttrs.hReset();
          fXmlAttrs.hAdd("", "ns", "ns", fItemCache.xGetFieldAttr(i+1));
          fXmlAttrs.hAdd("", "nm", "nm", fItemCache.xGetFieldAttr(i+2));
          // For links, the value slot holds an XLink object rather than a string, hence the cast.
          if(fItemCache.fAttrs[i]=="Link") {
            XItemCache.XLink vLink = (XItemCache.XLink) fItemCache.fAttrs[i+3];
            fXmlAttrs.hAdd("", "spPtd", "spPtd", vLink.hGetSpaceItemRel());
            fXmlAttrs.hAdd("", "cdPtd", "cdPtd", vLink.hGetCodeItemRel());
            fContentHandler.startElement("", "attrLink", "attrLink", fXmlAttrs);
            // Cleared so that the optional params child carries no attributes; its text is the raw
            // parameter string.
            fXmlAttrs.hReset();
            String vParams = vLink.hGetParamsRel();
            // A null or empty parameter string produces no params element at all.
            if(vParams!=null && vParams.length()>0) {
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(vParams.toCharArray(), 0, vParams.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrLink", "attrLink");
          } else if(fItemCache.fAttrs[i]=="Ref") {
            XItemCache.XRef vLink = (XItemCache.XRef) fItemCache.fAttrs[i+3];
            fXmlAttrs.hAdd("", "spPtd", "spPtd", vLink.hGetSpaceItemRel());
            fXmlAttrs.hAdd("", "cdPtd", "cdPtd", vLink.hGetCodeItemRel());
            fContentHandler.startElement("", "attrRef", "attrRef", fXmlAttrs);
            fXmlAttrs.hReset();
            String vParams = vLink.hGetParamsRel();
            if(vParams!=null && vParams.length()>0) {
              fContentHandler.startElement("", "params", "params", fXmlAttrs);
              fContentHandler.characters(vParams.toCharArray(), 0, vParams.length());
              fContentHandler.endElement("", "params", "params");
            }
            fContentHandler.endElement("", "attrRef", "attrRef");
          } else if(fItemCache.fAttrs[i]=="String") {
            fContentHandler.startElement("", "attrStr", "attrStr", fXmlAttrs);
            String vVal = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            fContentHandler.endElement("", "attrStr", "attrStr");
          } else if(fItemCache.fAttrs[i]=="Text") {
            fContentHandler.startElement("", "attrTxt", "attrTxt", fXmlAttrs);
            String vVal = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            fContentHandler.endElement("", "attrTxt", "attrTxt");
          } else if(fItemCache.fAttrs[i]=="Date") {
            fContentHandler.startElement("", "attrDate", "attrDate", fXmlAttrs);
            String vVal = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            fContentHandler.endElement("", "attrDate", "attrDate");
          } else if(fItemCache.fAttrs[i]=="Number") {
            fContentHandler.startElement("", "attrNum", "attrNum", fXmlAttrs);
            String vVal = fItemCache.xGetFieldAttr(i+3);
            fContentHandler.characters(vVal.toCharArray(), 0, vVal.length());
            fContentHandler.endElement("", "attrNum", "attrNum");
          } else if(fItemCache.fAttrs[i]=="Xml") {
          } else if(fItemCache.fAttrs[i]=="ListString") {
          }
        }
      }
      fContentHandler.endElement("", "item", "item");
      
      fContentHandler.endDocument();
    } catch(Exception e) {
      throw new org.xml.sax.SAXException("Echec au parsing de l'item en cache", e);
    }
  }

  /**
   * Parsing from a system id is not supported and always throws.
   */
  public void parse(String systemId) throws IOException, SAXException {
    throw new org.xml.sax.SAXException("Non implémenté");
  }



}
