/*
 * Returns an XPath boolean telling whether its single argument, trimmed, parses as an absolute
 * java.net.URI.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.net.URI;

/**
 * Teste si une chaine est une url absolue valide (schéma et syntaxe URI).
 * <UL><LI>Param 1 : url</UL>
 */
public class ZXPathCheckUrl extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathCheckUrl() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vUrl = wGetAsString(pCtx, xArg(pCtx, 0)).trim();
    // Blank input is false without parsing.
    if (vUrl.length() == 0) return XBoolean.S_FALSE;
    try {
      URI vUri = new URI(vUrl);
      // Absolute means a scheme is present: 'mailto:a' is true, '/a/b' is false.
      return vUri.isAbsolute() ? XBoolean.S_TRUE : XBoolean.S_FALSE;
    } catch (Exception e) {
      return XBoolean.S_FALSE;
    }
  }
}
