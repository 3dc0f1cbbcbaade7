package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Protège une chaine pour l'écrire dans un texte XML.
 * <UL><LI>Param 1 : chaine</UL>
 */
public class ZXPathEscapeXmlText extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathEscapeXmlText() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = wGetAsString(pCtx, xArg(pCtx, 0));
    // The capacity leaves room for escapes growing the text by about 10%, plus 5. Example: a
    // 100-character string reserves 115 characters. The builder still grows past that if needed.
    StringBuilder vBuf = new StringBuilder((int) (vString.length() * 1.1 + 5));
    xEscape(vBuf, vString);
    return new XString(vBuf.toString());
  }

  /** Ecrit pString protégée dans pBuf (redéfinie par les autres fonctions escape*, qui ne diffèrent que par elle). */
  protected void xEscape(StringBuilder pBuf, String pString) throws Exception {
    HEncodingXml.hWriteTextValue(pBuf, pString);
  }
}
