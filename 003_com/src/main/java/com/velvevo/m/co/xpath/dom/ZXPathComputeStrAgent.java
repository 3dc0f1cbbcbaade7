package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;

/**
 * Résultat (chaine) du calcul d'un agent (ou de son premier ancêtre calculable) dans le dialogue courant.
 * <UL><LI>Param 1 : référence de l'agent<LI>Param 2 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStrAgent extends ZXPath {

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

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IAgentComputor vAgent = wGetRefAgentAvecResultat(pCtx, xArg(pCtx, 0));
    if (vAgent != null) vResult = vAgent.computeAsString(wGetDialogFromCtx(pCtx), fArgs[1] != null ? xArg(pCtx, 1).str() : null);
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
