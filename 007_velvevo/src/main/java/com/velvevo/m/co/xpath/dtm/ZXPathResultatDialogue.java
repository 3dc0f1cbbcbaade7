/*
 * Implements a one- or two-argument XPath function that computes a string result for the dialog
 * named by its first argument. The producer is chosen by the dialog's kind. For an IWADialog, the
 * code walks from the dialog's agent up through hGetAgentPere to the nearest IWAgentComputor. For
 * an IWSDialog, it asks the dialog's service, provided that service is an IWServiceAvecResultat.
 * The optional second argument supplies the parameters and is evaluated before that choice is
 * made.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultatDialogue extends ZXPath {
	Expression fArgDialog = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  @Override
	public boolean canTraverseOutsideSubtree()
  {
    return !fArgDialog.canTraverseOutsideSubtree() && fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException
  {
    if (argNum == 0 || argNum>2 )
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize)
  {
  	super.fixupVariables(vars, globalsSize);
  	fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument!=null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException
  {
    if (0 == argNum)
      fArgDialog = arg;
    else if (1 == argNum)
      fArgArgument = arg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception
  {
    String vResult = null;
    IHDialog vDialog = wGetRefDialog(xctxt, fArgDialog.execute(xctxt));
    if (vDialog != null) {
      Object vParams = null;
      if (fArgArgument != null) {
        // Parameters are evaluated before the dialog kind is checked, so the second argument runs
        // even when no producer is found later.
        vParams = fArgArgument.execute(xctxt).object();
        if (vParams != null && vParams instanceof XAgent) {
          vParams = ((XAgent) vParams).fAgent;
        }
      }
      if (vDialog instanceof IWADialog) {
        IWAgent vAgent = ((IWADialog) vDialog).hGetAgent();
        // Climbs the parent chain until a computor is found or the chain ends. Example: plain
        // agent A with computor parent B gives B. A chain with no computor ends with vAgent null
        // and no result.
        while (vAgent != null) {
          if (vAgent instanceof IWAgentComputor) break;
          vAgent = vAgent.hGetAgentPere();
        }
        if (vAgent != null) {
          vResult = ((IWAgentComputor) vAgent).computeAsString(vDialog, vParams);
        }
      } else if (vDialog instanceof IWSDialog) {
        IWService vService = ((IWSDialog) vDialog).hGetService();
        // instanceof is false for null, so a dialog without a service falls through to the empty
        // result.
        if (vService instanceof IWServiceAvecResultat) {
          vResult = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vParams).getString();
        }
      }
    }
    if (vResult==null||vResult.length()<=0) return XString.EMPTYSTRING;
    return new XString(vResult);
  }

	@Override
  protected boolean wIsUseDefaultDialog() {
	  return true;
  }
}
