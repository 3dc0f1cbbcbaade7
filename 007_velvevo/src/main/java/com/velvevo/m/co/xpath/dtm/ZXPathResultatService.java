/*
 * Implements a one- or two-argument XPath function that resolves its first argument to a service.
 * When that service is an IWServiceAvecResultat, it returns the string from hGetResultat for the
 * dialog held by the XPath context. The optional second argument is evaluated only in that case
 * and passed as parameters, with an XAgent replaced by its fAgent. Null or empty results become
 * the empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathResultatService extends ZXPath {
  Expression fArgService = null;
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return !fArgService.canTraverseOutsideSubtree() && fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Counts 1 and 2 pass. Zero, or more than two, raises WrongNumberArgsException.
    if (argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgService.fixupVariables(vars, globalsSize);
    if (fArgArgument != null) fArgArgument.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum)
      fArgService = arg;
    else if (1 == argNum)
      fArgArgument = arg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String vResult = null;
    IWService vService = wGetRefService(xctxt, fArgService.execute(xctxt));
    // A service that exists but is not an IWServiceAvecResultat is treated like a missing one and
    // gives the empty string.
    if (vService != null && vService instanceof IWServiceAvecResultat) {
      // The dialog comes from the context rather than from an argument.
      IHDialog vDialog = wGetDialogFromCtx(xctxt);
      Object vParams = null;
      if (fArgArgument != null) {
        vParams = fArgArgument.execute(xctxt).object();
        if (vParams != null && vParams instanceof XAgent) {
          vParams = ((XAgent) vParams).fAgent;
        }
      }
      vResult = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vParams).getString();
    }
    if (vResult == null || vResult.length() <= 0) return XString.EMPTYSTRING;
    return new XString(vResult);
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
