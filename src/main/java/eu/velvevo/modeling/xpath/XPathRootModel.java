/*
 * XPath function that takes no arguments and returns, as a string, the code of the root agent for
 * the context of the dialog held by the XPath context.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;

public class XPathRootModel extends ZXPath {

  public boolean canTraverseOutsideSubtree() {
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // Every argument index is refused, so the function can only be called with zero arguments.
    throw new WrongNumberArgsException("0");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // Code de l'agent racine du contexte du dialogue
    IAgtDialog vDialog = (IAgtDialog) wGetDialogFromCtx(pCtx);
    // The root agent is looked up by the AGTPRINCREF_ROOTGEN reference within the dialog's own
    // context, not from the node being evaluated.
    IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, vDialog.getContext());
    return new XString(vAgent.getAgtCodeAsString());
  }
}
