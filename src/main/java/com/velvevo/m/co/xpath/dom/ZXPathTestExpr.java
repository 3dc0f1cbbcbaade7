package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Evalue une expression XPath donnée sous forme de chaine comme un test (booléen).
 * <UL><LI>Param 1 : expression</UL>
 */
public class ZXPathTestExpr extends ZXPathCalculate {

  private static final long serialVersionUID = 1L;

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vExpr = wGetAsString(pCtx, xArg(pCtx, 0));
    // A blank expression is false without being evaluated.
    if (vExpr.trim().length() == 0) return XBoolean.S_FALSE;
    // XPath boolean rules apply, so a non-empty node set or string tests true and 0 or NaN tests
    // false.
    return xEvalExpr(pCtx, vExpr).bool() ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
