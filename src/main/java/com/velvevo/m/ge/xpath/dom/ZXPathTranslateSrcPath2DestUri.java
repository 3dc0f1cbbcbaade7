/*
 * Exposes an XPath function that maps a source URI to its destination URI through the dialog's
 * generator. With one argument, the evaluated path first goes through the agent's alias
 * resolution. With none, the URI is taken from the agent's source object. A null translation is
 * returned as an empty string.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

/**
 * Retourne l'uri de destination d'un chemin source (ou de la source de l'agent courant si aucun argument).
 */
public class ZXPathTranslateSrcPath2DestUri extends ZXPath {

  /**
   * Stays null when the call has no argument, and that selects the agent's own source.
   */
  protected Expression fArgSrcPath = null;

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#checkNumberArgs(int) */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Zero or one argument is accepted.
    if (pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#setArg(Expression, int) */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    switch (pArgNum) {
      case 0:
        fArgSrcPath = pArg;
        return;
    }
    throw new WrongNumberArgsException("0 or 1");
  }

  /** @see com.velvevo.xsldom.xpath.Expression#execute(com.velvevo.xsldom.xpath.XPathContext) */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDialog vDialog = wGetDialogFromCtx(pCtx);
    IAgent vAgent = wGetAgentFromCtx(pCtx);
    String vUriSource;
    if(fArgSrcPath != null) {
      vUriSource = fArgSrcPath.execute(pCtx).str();
      // Aliases in the given path are resolved by the agent before translation, so the generator
      // receives the resolved URI.
      vUriSource = vAgent.resolveAlias(vUriSource);
    } else {
      // Without an argument, the URI is read from the agent's source object.
      vUriSource = vAgent.getSrc().getSrcUri();
    }
    // The generator is found from the dialog, not from the agent.
    String vUriDest = ZXPathGetGeneratorProperty.getGenerator(vDialog).translateSrcUri2DestUri(vUriSource);
    // A null destination gives the empty string rather than null.
    return vUriDest != null ? new XString(vUriDest) : XString.EMPTYSTRING;
  }
}
