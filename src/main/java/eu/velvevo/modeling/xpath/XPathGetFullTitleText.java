/*
 * XPath function that resolves a model from its code, optionally suffixed with "_A" plus an axis.
 * It returns the string computed by that model's "fullTitleText" child agent. Arguments are kept
 * as expressions by setArg and evaluated only in xExecute. Any failed step gives the empty string:
 * an unresolved model, a missing child, a child that is not an IAgentComputor, or a null or empty
 * result.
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
 * fonction xpath permettant d'obtenir le contenu du titre long d'un modèle spécifié par son code
 * exemple d'utilisation : ${getFullTitleText('models/model.mco')}
 */
public class XPathGetFullTitleText extends ZXPath {

  protected Expression fCodeModel = null;
  protected Expression fAxis = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Unlike getContent and getProps, this function also rejects zero arguments, so a model code
    // is always supplied.
    if (pArgNum > 2 || pArgNum < 1)
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fCodeModel = pArg;
    else if (1 == pArgNum)
      fAxis = pArg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vCdModel = (fCodeModel != null) ? fCodeModel.execute(pCtx).str() : null;
    String vAxis = (fAxis != null) ? fAxis.execute(pCtx).str() : null;
    if (vCdModel != null) {
      // Only a non-empty axis is appended. For example, code "m.mco" with axis "2" is looked up as
      // "m.mco_A2", while axis "" keeps "m.mco".
      if (vAxis != null && vAxis.length() > 0) {
        StringBuilder vBuf = new StringBuilder(vCdModel.length() + vAxis.length() + "_A".length());
        vBuf.append(vCdModel).append("_A").append(vAxis);
        vCdModel = vBuf.toString();
      }
      IAgtDialog vDialog = (IAgtDialog) wGetDialogFromCtx(pCtx);
      // Resolution goes through the dialog's context agent provider, within the dialog's context.
      IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(vCdModel, vDialog.getContext());
      if (vAgent != null) {
        vAgent = vAgent.getAgtChild("fullTitleText");
      }
      if (vAgent != null && vAgent instanceof IAgentComputor) {
        // The child computes with the caller's dialog and a null second argument.
        String vRes = ((IAgentComputor) vAgent).computeAsString(vDialog, null);
        if (vRes != null && vRes.length() > 0) {
          return new XString(vRes);
        }
      }
    }
    return XString.EMPTYSTRING;
  }
}
