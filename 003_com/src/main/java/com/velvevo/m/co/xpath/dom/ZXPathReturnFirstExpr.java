package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Evalue dans l'ordre des expressions XPath données sous forme de chaines et retourne le premier résultat non vide (vrai en booléen).
 * <UL><LI>Param 1..n : expressions</UL>
 */
public class ZXPathReturnFirstExpr extends ZXPath {

  /** Arguments, dans l'ordre d'appel */
  protected List<Expression> fArgs = new ArrayList<Expression>(3);

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fArgs.add(pArg);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    for (Expression vArg : fArgs) {
      String vExpr = vArg.execute(pCtx).str();
      if (vExpr.trim().length() == 0) continue;
      XObject vResult = ZXPathCalculate.xEvalExpr(pCtx, vExpr);
      if (vResult != null && vResult.bool()) return vResult;
    }
    return null;
  }
}
