package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Si(condition, valeur si vrai [, valeur si faux]) : seule la branche retenue est évaluée.
 * Sans 3e paramètre, une condition fausse donne la valeur nulle.
 */
public class ZXPathIf extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[3];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 2 || pArgNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 3) throw new WrongNumberArgsException("2 or 3");
    fArgs[pArgNum] = pArg;
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    if (fArgs[0].execute(pCtx).bool()) return fArgs[1].execute(pCtx);
    if (fArgs[2] != null) return fArgs[2].execute(pCtx);
    return XOBJECT_NULL;
  }
}
