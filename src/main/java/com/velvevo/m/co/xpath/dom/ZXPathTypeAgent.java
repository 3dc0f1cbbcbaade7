/*
 * Resolves its single argument to an agent and returns the code of that agent's type as a string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.agent.AgtTypeBase;

/**
 * Code du type d'un agent (le type de composant de l'agent).
 * <UL><LI>Param 1 : référence de l'agent</UL>
 */
public class ZXPathTypeAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathTypeAgent() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgent(pCtx, xArg(pCtx, 0));
    // Only an AgtTypeBase type exposes a code, so a missing agent or any other kind of type yields
    // the empty string.
    if (vAgent != null && vAgent.getAgtType() instanceof AgtTypeBase) return new XString(((AgtTypeBase) vAgent.getAgtType()).getCode());
    return XString.EMPTYSTRING;
  }
}
