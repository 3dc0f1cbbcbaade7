package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Retourne le premier paramètre dont la valeur est vraie en booléen (chaine ou ensemble de noeuds non vide, nombre non nul...).
 * <UL><LI>Param 1..n : valeurs</UL>
 */
public class ZXPathReturnFirst extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathReturnFirst() { super(1, Integer.MAX_VALUE); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // Arguments run in order and the loop stops at the first true value, so later arguments are
    // never evaluated and their side effects never happen.
    for (Expression vArg : fArgs) {
      XObject vResult = xValue(pCtx, vArg);
      if (vResult != null && vResult.bool()) return vResult;
    }
    // Null when every argument is null or false.
    return null;
  }

  /** Valeur d'un paramètre (returnFirstExpr : celle de l'expression qu'il donne). */
  protected XObject xValue(XPathContext pCtx, Expression pArg) throws Exception {
    // Hook that subclasses override to change how an argument becomes a value.
    return pArg.execute(pCtx);
  }
}
