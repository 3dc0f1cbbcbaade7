/*
 * XPath function that returns the string computed by a named view of a model. The first argument
 * gives the view, meaning the name of the child agent to look up. The second gives the model code,
 * and an optional third gives an axis appended as "_A" plus the axis. setArg maps the positions to
 * fields, and xExecute evaluates all three before resolving. Any failed step, or a null or empty
 * result, gives the empty string.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;

/**
 * fonction xpath permettant d'obtenir la vue d'un modèle spécifié par son code
 * exemple d'utilisation : ${getView('meta','models/model.mco')}
 */
public class XPathGetView extends ZXPath {

  protected Expression fView = null;
  protected Expression fCodeModel = null;
  protected Expression fAxis = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Only the upper bound of three is checked. With a single argument fCodeModel stays null, so
    // the result is always the empty string.
    if (pArgNum > 3)
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // Argument order is view, then code, then axis, so the view must come first in the expression.
    if (0 == pArgNum)
      fView = pArg;
    else if (1 == pArgNum)
      fCodeModel = pArg;
    else if (2 == pArgNum)
      fAxis = pArg;
    else
      throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vCdModel = (fCodeModel != null) ? fCodeModel.execute(pCtx).str() : null;
    String vAxis = (fAxis != null) ? fAxis.execute(pCtx).str() : null;
    String vView = (fView != null) ? fView.execute(pCtx).str() : null;
    if (vCdModel != null) {
      // For example, getView('meta','m.mco','x') resolves "m.mco_Ax" and then looks up its child
      // "meta".
      if (vAxis != null && vAxis.length() > 0) {
        StringBuilder vBuf = new StringBuilder(vCdModel.length() + vAxis.length() + "_A".length());
        vBuf.append(vCdModel).append("_A").append(vAxis);
        vCdModel = vBuf.toString();
      }
      IAgtDialog vDialog = (IAgtDialog) wGetDialogFromCtx(pCtx);
      // The lookup is made through the dialog's context agent provider in the dialog's context.
      IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(vCdModel, vDialog.getContext());
      if (vAgent != null) {
        // Unlike the fixed-name functions, the child name comes from the evaluated first argument.
        vAgent = vAgent.getAgtChild(vView);
      }
      if (vAgent != null && vAgent instanceof IAgentComputor) {
        // The view computes in the caller's dialog, with a null second argument.
        String vRes = ((IAgentComputor) vAgent).computeAsString(vDialog, null);
        if (vRes != null && vRes.length() > 0) {
          return new XString(vRes);
        }
      }
    }
    return XString.EMPTYSTRING;
  }
}
