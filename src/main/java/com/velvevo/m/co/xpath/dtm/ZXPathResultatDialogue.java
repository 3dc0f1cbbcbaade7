/*
 * XPath function with one or two arguments that returns, as a string, the result held by a
 * dialog's agent or service. wGetRefDialog resolves argument 0 to a dialog, and the optional
 * argument 1 supplies the parameters. For an agent dialog the agent tree is walked upward to the
 * first agent that has a result. For a service dialog only a service with a result answers. Any
 * other dialog gives the empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * <b>appel-dial (string {moniker}), <i>string {arguments}</i></b>
 * <br><i>L'id du dialogue et ses paramètres sont optionnels</i>
 */
public class ZXPathResultatDialogue extends ZXPath {

  Expression            fArgDialog = null;
  Expression            fArgArgument          = null;

  /**
   * @see org.apache.xalan.templates.ElemTemplateElement#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return !fArgDialog.canTraverseOutsideSubtree()
      ? fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false : false;
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
      if (pArgNum == 0 || pArgNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
      super.fixupVariables(pVars, pGlobalsSize);
    fArgDialog.fixupVariables(pVars, pGlobalsSize);
      if (fArgArgument != null)
      fArgArgument.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fArgDialog = pArg;
      else if (1 == pArgNum)
      fArgArgument = pArg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }
  protected boolean wIsUseDefaultDialog() {
    return true;
  }


  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IHDialog vDialog = wGetRefDialog(pCtx, fArgDialog.execute(pCtx));
    if (vDialog != null) {
      Object vParams = null;
      // Parameters are evaluated before the dialog type is checked, so they run even when no
      // result is found.
      if (fArgArgument != null) {
        vParams = fArgArgument.execute(pCtx).object();
        if (vParams != null && vParams instanceof XAgent)
          vParams = ((XAgent) vParams).fAgent;
      }
      if (vDialog instanceof IWADialog) {
        IWAgent vAgent = ((IWADialog)vDialog).hGetAgent();
        // Climbs one parent at a time: if the dialog's agent C has no result but its parent B
        // does, B answers. Reaching a null parent leaves the result empty.
        while (vAgent != null && !(vAgent instanceof IWAgentAvecResultat)) {
          vAgent = vAgent.hGetAgentPere();
        }

        if (vAgent != null) {
          // The result is still computed for the original dialog, not for a dialog of the ancestor
          // agent.
          vResult = ((IWAgentAvecResultat) vAgent).hGetResultat(vDialog, vParams).hGetValue();
        }
      }
      else if (vDialog instanceof IWSDialog) {
        IWService vService = ((IWSDialog)vDialog).hGetService();
        // instanceof is false for null, so a dialog without a service also ends with the empty
        // string.
        if (vService instanceof IWServiceAvecResultat) {
          vResult = ((IWServiceAvecResultat)vService).hGetResultat(vDialog, vParams).hGetValue();
        }
      }
    }
    // Null or zero-length results map to XString.EMPTYSTRING.
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -8144051109330041834L;

}
