package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.agent.AgentBase;

import org.w3c.dom.Element;

/**
 * L'élément source sur lequel un agent a été créé (ensemble d'un noeud).
 * <UL><LI>Param 1 : référence de l'agent (à défaut l'agent courant)</UL>
 */
public class ZXPathSrcElemAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathSrcElemAgent() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgentDefault(pCtx, xArg(pCtx, 0));
    // Only AgentBase agents expose their source element. Other agents, or no agent, give the null
    // object rather than an empty node set.
    Element vElem = vAgent instanceof AgentBase ? ((AgentBase) vAgent).getSrcElement() : null;
    return vElem != null ? new XNodeSet(vElem) : XOBJECT_NULL;
  }
}
