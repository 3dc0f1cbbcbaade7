package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgentComputor;

/**
 * Résultat (chaine) du calcul d'un agent (ou de son premier ancêtre calculable) dans le dialogue courant.
 * <UL><LI>Param 1 : référence de l'agent<LI>Param 2 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStrAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathComputeStrAgent() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IAgentComputor vAgent = wGetRefAgentAvecResultat(pCtx, xArg(pCtx, 0));
    // Parameters are evaluated only when an agent resolves, and the dialog always comes from the
    // context. A null or empty result gives the shared empty string.
    if (vAgent != null) vResult = vAgent.computeAsString(wGetDialogFromCtx(pCtx), fArgs[1] != null ? xArg(pCtx, 1).str() : null);
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
