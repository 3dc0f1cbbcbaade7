package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;

/**
 * Teste si un agent est actif dans le dialogue courant.
 * <UL><LI>Param 1 : référence de l'agent (à défaut l'agent courant)</UL>
 */
public class ZXPathEnabledAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathEnabledAgent() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetRefAgentDefault(pCtx, xArg(pCtx, 0));
    // An unresolved agent counts as disabled; enablement is tested against the context dialog.
    return vAgent != null && vAgent.isAgtEnabled(wGetDialogFromCtx(pCtx)) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
