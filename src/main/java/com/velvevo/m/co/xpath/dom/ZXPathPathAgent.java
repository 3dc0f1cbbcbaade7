/*
 * Resolves its single argument to an agent and returns that agent's URI as a string, or the empty
 * string when no agent is found.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;

/**
 * Chemin (uri) d'un agent.
 * <UL><LI>Param 1 : référence de l'agent</UL>
 */
public class ZXPathPathAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathPathAgent() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgent(pCtx, xArg(pCtx, 0));
    return vAgent != null ? new XString(vAgent.getAgtUri()) : XString.EMPTYSTRING;
  }
}
