package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;

/**
 * Résultat (chaine) du calcul d'un agent dans un dialogue.
 * <UL><LI>Param 1 : dialogue<LI>Param 2 : agent (ou service calculable)<LI>Param 3 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStr extends ZXPath {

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

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IDialog vDialog = wGetDialog(pCtx, xArg(pCtx, 0));
    if (vDialog != null) {
      XObject vArgAgentService = xArg(pCtx, 1);
      String vArgs = fArgs[2] != null ? xArg(pCtx, 2).str() : null;
      IAgent vAgent = wGetAgent(pCtx, vArgAgentService);
      if (vAgent != null) {
        if (vAgent instanceof IAgentComputor) vResult = ((IAgentComputor) vAgent).computeAsString(vDialog, vArgs);
      } else {
        // service de l'ancienne génération
        Object vService = vArgAgentService.object();
        if (vService instanceof IWServiceAvecResultat) vResult = ((IWServiceAvecResultat) vService).hGetResultat((IHDialog) vDialog, vArgs).hGetValue();
      }
    }
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
