/*
 * XPath function with one or two arguments that runs a service offering a result and returns that
 * result as a string. wGetRefService resolves argument 0, and only services implementing
 * IWServiceAvecResultat are called. The dialog comes from the evaluation context, and the optional
 * argument 1 supplies the parameters.
 */
package com.velvevo.m.co.xpath.dtm;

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
 * <b>appel-serv (string {moniker}), <i>string {arguments}</i></b>
 */
public class ZXPathResultatService extends ZXPath {

  Expression            fArgService = null;
  Expression            fArgArgument          = null;

  /**
   * @see org.apache.xalan.templates.ElemTemplateElement#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return !fArgService.canTraverseOutsideSubtree()
      ? fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false : false;
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
      // Accepts 1 or 2 arguments; a call with 0 or 3 throws with the message "1 or 2".
      if (pArgNum == 0 || pArgNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
      super.fixupVariables(pVars, pGlobalsSize);
    fArgService.fixupVariables(pVars, pGlobalsSize);
      // In a one-argument call the parameter expression is null and is skipped.
      if (fArgArgument != null)
      fArgArgument.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fArgService = pArg;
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
    IWService vService = wGetRefService(pCtx, fArgService.execute(pCtx));
    // A missing service, or one without a result, returns the empty string and leaves the
    // parameters unevaluated.
    if (vService != null && vService instanceof IWServiceAvecResultat) {
      // The dialog comes from the context, not from an argument.
      IHDialog vDialog = wGetDialogFromCtx(pCtx);
      Object vParams = null;
      if (fArgArgument != null) {
        vParams = fArgArgument.execute(pCtx).object();
        // An XAgent wrapper is replaced by the agent held in its fAgent field before the call.
        if (vParams != null && vParams instanceof XAgent)
          vParams = ((XAgent) vParams).fAgent;
      }
      vResult = ((IWServiceAvecResultat) vService).hGetResultat(vDialog, vParams).hGetValue();
    }
    // Null and zero-length values both yield XString.EMPTYSTRING.
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -8144051109330041834L;

}
