package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Convertit un booléen en chaine : 'true'/'false', ou les chaines données pour vrai et faux.
 * <UL><LI>Param 1 : valeur<LI>Param 2 : chaine si vrai (optionnel)<LI>Param 3 : chaine si faux (optionnel)</UL>
 */
public class ZXPathBool2Str extends ZXPath {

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
    if (pArgNum < 1 || pArgNum > 3) throw new WrongNumberArgsException("1 to 3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 3) throw new WrongNumberArgsException("1 to 3");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    boolean vVal = xArg(pCtx, 0).bool();
    if (vVal) return fArgs[1] != null ? new XString(xArg(pCtx, 1).str()) : new XString("true");
    return fArgs[2] != null ? new XString(xArg(pCtx, 2).str()) : new XString("false");
  }
}
