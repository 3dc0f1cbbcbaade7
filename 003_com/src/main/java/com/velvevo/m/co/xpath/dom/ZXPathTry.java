package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

/**
 * Evalue le 1er paramètre ; en cas d'échec, retourne le 2nd (évalué seulement alors) ou la valeur nulle.
 * <UL><LI>Param 1 : expression<LI>Param 2 : valeur de repli (optionnel)</UL>
 */
public class ZXPathTry extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[2];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1 || pArgNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 2) throw new WrongNumberArgsException("1 or 2");
    fArgs[pArgNum] = pArg;
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    try {
      return fArgs[0].execute(pCtx);
    } catch (Exception e) {
      LogMgr.publishTrace("XPath try() : echec de l'expression, valeur de repli utilisee : " + e);
      return fArgs[1] != null ? fArgs[1].execute(pCtx) : XOBJECT_NULL;
    }
  }
}
