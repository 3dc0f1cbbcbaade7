package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;

/**
 * L'agent désigné (chemin d'agent relatif à l'agent courant, agent, dialogue d'agent) ; à défaut l'agent courant.
 * <UL><LI>Param 1 : référence de l'agent (optionnel)</UL>
 */
public class ZXPathAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathAgent() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // When fArgs[0] is null the context agent is used, which throws if vAgent is unbound. A given
    // argument that resolves to nothing gives XOBJECT_NULL, with no fallback.
    IAgent vAgent = fArgs[0] == null ? wGetAgentFromCtx(pCtx) : wGetRefAgent(pCtx, xArg(pCtx, 0));
    return vAgent != null ? new XObject(vAgent) : XOBJECT_NULL;
  }
}
