package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;

/**
 * Le noeud source (ISrcNode) d'un agent.
 * <UL><LI>Param 1 : référence de l'agent (à défaut l'agent courant)</UL>
 */
public class ZXPathSrcFileAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathSrcFileAgent() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgentDefault(pCtx, xArg(pCtx, 0));
    // The source is wrapped as a plain XObject, not a node set, so other functions read it through
    // object().
    return vAgent != null ? new XObject(vAgent.getSrc()) : XOBJECT_NULL;
  }
}
