package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;

/**
 * Teste si un agent est actif dans le dialogue courant.
 * <UL><LI>Param 1 : référence de l'agent (à défaut l'agent courant)</UL>
 */
public class ZXPathEnabledAgent extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[1];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 1) throw new WrongNumberArgsException("0 or 1");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgentDefault(pCtx, xArg(pCtx, 0));
    return vAgent != null && vAgent.isAgtEnabled(wGetDialogFromCtx(pCtx)) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
