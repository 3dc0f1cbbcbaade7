package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.util.xml.HEncodingXml;

/**
 * Protège une chaine pour l'écrire dans un attribut HTML.
 * <UL><LI>Param 1 : chaine</UL>
 */
public class ZXPathEscapeHtmlAtt extends ZXPathEscapeXmlText {

  private static final long serialVersionUID = 1L;

  @Override
  protected void xEscape(StringBuilder pBuf, String pString) throws Exception {
    // Only the escaping step is overridden; everything else is inherited from ZXPathEscapeXmlText.
    HEncodingXml.hWriteAttributHtmlValue(pBuf, pString);
  }
}
