/*
 * XPath function with two or three arguments that asks an agent or a service for its result within
 * a given dialog and returns that result as a string. Argument 1 names the dialog, argument 0 the
 * agent or service, and the optional argument 2 the parameters passed on. xExecute resolves the
 * dialog first, then tries the target as an agent and, only when no agent is found, as a service.
 * Only targets implementing the result interfaces produce a value.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * <b>appel-serv (string {serviceOuAgent}, <i>string {idDialogue}</i>)</b>
 * <br><i>L'id du dialogue et ses paramètres sont optionnels</i>
 * <br>Permet d'exécuter le résolveur de service <i>{serviceOuAgent}</i>, par exemple <i>{/get:x/toto/toto.id}</i>, s'il s'avère que le service ouvre un dialogue.
 * Cela permet d'accéder aux valeurs retournées par le service.
 *
 */
public class ZXPathResultat extends ZXPath {

  Expression            fArgAgentService = null;
  Expression            fArgDialog = null;
  Expression            fArgArgument = null;

  /**
   * @see org.apache.xalan.templates.ElemTemplateElement#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return !fArgAgentService.canTraverseOutsideSubtree() && !fArgDialog.canTraverseOutsideSubtree()
        ? fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false : false;
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Two or three arguments are accepted, and 1 or 4 throw; the parameter argument is the only
    // optional one.
    if (pArgNum < 2 || pArgNum > 3)
      throw new WrongNumberArgsException("2 or 3");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgentService.fixupVariables(pVars, pGlobalsSize);
    fArgDialog.fixupVariables(pVars, pGlobalsSize);
    // The parameter expression stays null in a two-argument call, hence the check.
    if (fArgArgument != null)
      fArgArgument.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fArgAgentService = pArg;
    else if (1 == pArgNum)
      fArgDialog = pArg;
    else if (2 == pArgNum)
      fArgArgument = pArg;
    else
      throw new WrongNumberArgsException("2 or 3");
  }

  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    // If no dialog is found, neither of the other arguments is evaluated and the result is the
    // empty string.
    IHDialog vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
    if (vDialog != null) {
        // Evaluated once and reused, first for the agent lookup and then, if that finds nothing,
        // for the service lookup.
        XObject vArgAgentService = fArgAgentService.execute(pCtx);
      // Essai de détermination s'il s'agit d'un agent avec résultat
        IWAgent vAgent = wGetAgent(pCtx, vArgAgentService);
      // A found agent takes precedence: if it lacks the result interface the value stays null and
      // no service is tried.
      if (vAgent != null) {
        if (vAgent instanceof IWAgentAvecResultat) {
          Object vParams = null;
          // The parameter is evaluated only for a target that can give a result; an XAgent wrapper
          // is replaced by the agent held in its fAgent field.
          if (fArgArgument != null) {
            vParams = fArgArgument.execute(pCtx).object();
            if (vParams != null && vParams instanceof XAgent)
              vParams = ((XAgent) vParams).fAgent;
          }
          vResult = ((IWAgentAvecResultat) vAgent).hGetResultat(vDialog, vParams).hGetValue();
        }
      } else {
        // Essai de réalisation d'un appel de service
        IWService vService = wGetService(pCtx, vArgAgentService);
        if (vService != null && vService instanceof IWServiceAvecResultat) {
          Object vParams = null;
          if (fArgArgument != null) {
            vParams = fArgArgument.execute(pCtx).object();
            if (vParams != null && vParams instanceof XAgent)
              vParams = ((XAgent) vParams).fAgent;
          }
          vResult = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vParams).hGetValue();
        }
      }
    }
    // Null and zero-length values both give XString.EMPTYSTRING, so a missing target and an empty
    // result look the same to the caller.
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -8144051109330041834L;

}
