/*
 * Parses the string value of its single argument as namespace-aware XML and returns the document
 * as a one-node set, or null when parsing fails.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parse une chaine XML et retourne son document (ensemble d'un noeud) ; null si la chaine n'est pas du XML bien formé.
 * <UL><LI>Param 1 : chaine XML</UL>
 */
public class ZXPathParseXml extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathParseXml() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // Trimmed first because the parser rejects any text before an XML declaration, so " <?xml
    // version='1.0'?><a/>" only parses once trimmed.
    String vStringToParse = wGetAsString(pCtx, xArg(pCtx, 0)).trim();
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      // These settings stop the parser from loading external entities, external DTDs or XInclude
      // targets, so the result depends only on the given string.
      vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      vFactory.setXIncludeAware(false);
      Document vDoc = vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(vStringToParse)));
      return new XNodeSet(vDoc);
    } catch (Exception e) {
      // Any failure, whether a malformed string or a parser feature that is not supported, is only
      // traced, and the code falls through to return null.
      LogMgr.publishTrace("Echec au parsing de la chaine : " + vStringToParse);
    }
    return null;
  }
}
