package com.velvevo.m.co.xpath.dom;

import java.net.URLEncoder;

/**
 * Encode une chaine pour une url (application/x-www-form-urlencoded, iso-8859-1 comme la version dtm).
 * <UL><LI>Param 1 : chaine</UL>
 */
public class ZXPathEscapeUrl extends ZXPathEscapeXmlText {

  private static final long serialVersionUID = 1L;

  @Override
  protected void xEscape(StringBuilder pBuf, String pString) throws Exception {
    // Form encoding turns spaces into '+'; characters outside ISO-8859-1 cannot be encoded
    // faithfully.
    pBuf.append(URLEncoder.encode(pString, "iso-8859-1"));
  }
}
