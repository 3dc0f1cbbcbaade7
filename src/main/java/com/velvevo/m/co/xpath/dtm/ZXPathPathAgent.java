package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * <b>agent-path ()</b> : renvoie le chemin dans l'arbre des agents de l'agent courant
 * <br><b>agent-path (string{agent})</b> : renvoie le chemin dans l'arbre des agents de l'agent passé en paramètre.
 * @see org.apache.xpath.functions.Function#setArg(Expression, int)
 * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
 */
public class ZXPathPathAgent extends ZXPath {

  /**
   * Argument 0. checkNumberArgs requires exactly one argument, so this field is set before
   * fixupVariables or execution use it.
   */
  protected  Expression   fArgAgent = null;

  /**
   * @see org.apache.xpath.objects.XNodeSet#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgent.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else
        throw new WrongNumberArgsException("1");
  }

  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The agent is resolved from the argument's value. When no agent is found, the result is the
    // empty string rather than null.
    IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
    return vAgent != null ? (XObject) new XString(vAgent.hGetAgentPath()) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -1654951916798667605L;
}
