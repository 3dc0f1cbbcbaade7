/*
 * Implements a one- or two-argument XPath function that resolves its first argument to an
 * IWAgentComputor and returns its computeAsString result. The dialog used is the one found in the
 * XPath context. The optional second argument provides parameters, and an XAgent is replaced by
 * its fAgent. Both wIsUseDefaultDialog and wIsUseDefaultAgent are overridden to return true.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultatAgent extends ZXPath {
	Expression fArgAgent = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  @Override
	public boolean canTraverseOutsideSubtree()
  {
    return !fArgAgent.canTraverseOutsideSubtree() && fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException
  {
    // argNum is a count here, while setArg indexes from 0. Counts 1 and 2 pass; 0, and 3 or more,
    // are rejected.
    if (argNum == 0 || argNum>2 )
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize)
  {
  	super.fixupVariables(vars, globalsSize);
  	fArgAgent.fixupVariables(vars, globalsSize);
    if (fArgArgument!=null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException
  {
    if (0 == argNum)
      fArgAgent = arg;
    else if (1 == argNum)
      fArgArgument = arg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception
  {
    String vResult = null;
    // The reference is resolved straight to a computor through wGetRefAgentAvecResultat. When that
    // gives null, the second argument is never evaluated.
    IWAgentComputor vAgent = wGetRefAgentAvecResultat(xctxt, fArgAgent.execute(xctxt));
    if (vAgent!=null) {
    	// The dialog is not an argument here; it is taken from the evaluation context.
    	IHDialog vDialog = wGetDialogFromCtx(xctxt);
  		Object vParams = null;
  		if (fArgArgument!=null) {
  			vParams = fArgArgument.execute(xctxt).object();
  			if (vParams!=null && vParams instanceof XAgent) {
  				vParams = ((XAgent)vParams).fAgent;
  			}
  		}
    	vResult = vAgent.computeAsString(vDialog, vParams);
    }
    // Null and empty results collapse to EMPTYSTRING.
    if (vResult==null||vResult.length()<=0) return XString.EMPTYSTRING;
    return new XString(vResult);
  }

  
	@Override
  protected boolean wIsUseDefaultDialog() {
	  return true;
  }

	@Override
  protected boolean wIsUseDefaultAgent() {
	  return true;
  }
}
