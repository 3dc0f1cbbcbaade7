/*
 * XPath function taking one argument that designates an agent. It returns the default description
 * of that agent's component, computed against the reference dialog derived from the same argument.
 * It returns an empty string when no agent is found or the value is empty.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * <pre>
 * Fonctions XPath permettant de générer un descriptif par défaut associé au composant passé en paramètre.
 * </pre>
 */
public class ZXPathDescriptif extends ZXPath {
  protected Expression fArgAgent = null;
  private static final long serialVersionUID = -8529330967233435012L;

  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
      return;
    }
    throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXObj = fArgAgent.execute(pCtx);
    // The same evaluated argument feeds both the agent lookup and the reference-dialog lookup, so
    // it is executed only once.
    IWAgent vAgent = wGetRefAgent(pCtx, vXObj);
    if (vAgent != null) {
      String vResult = vAgent.hGetComposant().hGetDescriptif().hGetValue(wGetRefDialogDefault(pCtx, vXObj), vAgent, null);
      // Non-empty values get a new XString, while empty ones share XString.EMPTYSTRING.
      if (vResult.length() > 0)
        return new XString(vResult);
      return XString.EMPTYSTRING;
    }
    return XString.EMPTYSTRING;

  }

}
