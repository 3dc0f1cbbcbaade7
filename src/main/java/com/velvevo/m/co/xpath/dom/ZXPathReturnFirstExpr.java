package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Evalue dans l'ordre des expressions XPath données sous forme de chaines et retourne le premier résultat non vide (vrai en booléen).
 * <UL><LI>Param 1..n : expressions</UL>
 */
public class ZXPathReturnFirstExpr extends ZXPathReturnFirst {

  private static final long serialVersionUID = 1L;

  @Override
  protected XObject xValue(XPathContext pCtx, Expression pArg) throws Exception {
    String vExpr = pArg.execute(pCtx).str();
    // A blank expression string is skipped without being evaluated, so the next expression is
    // tried.
    return vExpr.trim().length() == 0 ? null : ZXPathCalculate.xEvalExpr(pCtx, vExpr);
  }
}
