/*
 * Resolves a dialog from the first argument, then computes a string with the second argument,
 * either as an IAgentComputor agent or, when no agent is resolved, as an older
 * IWServiceAvecResultat service. An unresolved dialog, or a missing or empty result, gives the
 * empty string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;

/**
 * Résultat (chaine) du calcul d'un agent dans un dialogue.
 * <UL><LI>Param 1 : dialogue<LI>Param 2 : agent (ou service calculable)<LI>Param 3 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStr extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathComputeStr() { super(2, 3); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IDialog vDialog = wGetDialog(pCtx, xArg(pCtx, 0));
    if (vDialog != null) {
      XObject vArgAgentService = xArg(pCtx, 1);
      // The optional third argument is evaluated only when given, and passed on as its string
      // value.
      String vArgs = fArgs[2] != null ? xArg(pCtx, 2).str() : null;
      IAgent vAgent = wGetAgent(pCtx, vArgAgentService);
      // An agent that is not an IAgentComputor yields no result; the service path is tried only
      // when no agent was resolved.
      if (vAgent != null) {
        if (vAgent instanceof IAgentComputor) vResult = ((IAgentComputor) vAgent).computeAsString(vDialog, vArgs);
      } else {
        // service de l'ancienne génération
        Object vService = vArgAgentService.object();
        // Uses the raw object of the second argument, and casts the dialog to IHDialog for this
        // older API.
        if (vService instanceof IWServiceAvecResultat) vResult = ((IWServiceAvecResultat) vService).hGetResultat((IHDialog) vDialog, vArgs).hGetValue();
      }
    }
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
