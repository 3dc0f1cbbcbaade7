/*
 * Implements an XPath function that resolves its single argument to an agent and returns that
 * agent's code, or an empty string when no agent is resolved.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction XPath qui retourne le code de l'agent passé en paramètre.
 * 
 */
public class ZXPathCodeAgent extends ZXPath {

  /**
   * The only argument, at index 0; it must be set before fixupVariables or xExecute runs.
   */
  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -1654951916798667605L;

  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgent.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXArg = fArgAgent.execute(pCtx);
    // The resolution is done by the base-class helper, and a null result is handled just below.
    IWAgent vAgent = wGetRefAgent(pCtx, vXArg);
    if (vAgent != null) {
      return new XString(vAgent.hGetCode());
    } else {
      // No agent gives the shared empty XString instead of null, so string operations on the
      // result still work.
      return XString.EMPTYSTRING;
    }
  }

  /**
   * Answers true to the base-class hook of this name.
   */
  protected boolean wIsUseDefaultAgent() {
    return true;
  }

}
