/*
 * Implements a two- or three-argument XPath function that computes a string result for a dialog,
 * using either an agent or a service named by the first argument. The dialog argument is resolved
 * first; without a dialog nothing else is evaluated and the empty string is returned. The first
 * argument is tried as an agent, and only when no agent is found is it tried as a service, so an
 * agent match takes precedence. The optional third argument supplies parameters.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultat extends ZXPath {
	Expression fArgAgentService = null;
	Expression fArgDialog = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  @Override
	public boolean canTraverseOutsideSubtree()
  {
    return !fArgAgentService.canTraverseOutsideSubtree() && !fArgDialog.canTraverseOutsideSubtree() && fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException
  {
    // Counts 2 and 3 pass. A count of 1, or 4 and more, raises WrongNumberArgsException.
    if (argNum < 2 || argNum>3 )
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize)
  {
  	super.fixupVariables(vars, globalsSize);
  	fArgAgentService.fixupVariables(vars, globalsSize);
    fArgDialog.fixupVariables(vars, globalsSize);
    if (fArgArgument!=null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException
  {
    if (0 == argNum)
      fArgAgentService = arg;
    else if (1 == argNum)
      fArgDialog = arg;
    else if (2 == argNum)
      fArgArgument = arg;
    else
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception
  {
    XObject vArgAgentService;
    String vResult = null;
    IHDialog vDialog;
    // The dialog expression is evaluated before the agent/service expression, so any side effects
    // in them happen in that order.
    vDialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (vDialog != null) {
    	// This value is evaluated once and reused for both the agent lookup and, if that lookup
    	// finds nothing, the service lookup.
    	vArgAgentService = fArgAgentService.execute(xctxt);
      IWAgent vAgent = wGetAgent(xctxt, vArgAgentService);
      if (vAgent!=null) {
    	  // An agent that exists but is not an IWAgentComputor leaves vResult null. The service
    	  // branch is not tried in that case.
    	  if (vAgent instanceof IWAgentComputor) {
      		Object vParams = null;
      		if (fArgArgument!=null) {
      			vParams = fArgArgument.execute(xctxt).object();
      			// An XAgent wrapper is replaced by the object in its fAgent field, so the computor
      			// receives that object rather than the XPath wrapper.
      			if (vParams!=null && vParams instanceof XAgent) {
      				vParams = ((XAgent)vParams).fAgent;
      			}
      		}
      		vResult = ((IWAgentComputor) vAgent).computeAsString(vDialog, vParams);
      	}
      } else {
        IWService vService = wGetService(xctxt, vArgAgentService);
        if (vService != null && vService instanceof IWServiceAvecResultat) {
          Object vParams = null;
          if (fArgArgument != null) {
            vParams = fArgArgument.execute(xctxt).object();
            if (vParams != null && vParams instanceof XAgent) {
              vParams = ((XAgent) vParams).fAgent;
            }
          }
          vResult = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vParams).getString();
        }
      }
    }
    // Null and empty results both map to the shared EMPTYSTRING rather than a new XString.
    if (vResult==null||vResult.length()<=0) return XString.EMPTYSTRING;
    return new XString(vResult);
  }
}
