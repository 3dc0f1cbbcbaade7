package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.regex.Pattern;

/**
 * Teste si une chaine correspond entièrement à une expression régulière (java.util.regex).
 * <UL><LI>Param 1 : chaine<LI>Param 2 : expression régulière</UL>
 */
public class ZXPathMachesRegex extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathMachesRegex() { super(2, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = wGetAsString(pCtx, xArg(pCtx, 0));
    String vRegex = wGetAsString(pCtx, xArg(pCtx, 1));
    // The pattern is compiled on every call. matches() needs the whole string to match. Example:
    // "abc" against "b" is false.
    return Pattern.compile(vRegex).matcher(vString).matches() ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
