/*
 * Resolves a dialog, climbs from its agent through the parents to the first IAgentComputor, and
 * returns that agent's string result for the dialog.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;

/**
 * Résultat (chaine) du calcul de l'agent d'un dialogue (ou de son premier ancêtre calculable).
 * <UL><LI>Param 1 : dialogue (objet ou chemin)<LI>Param 2 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStrDialog extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathComputeStrDialog() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    IDialog vDialog = wGetRefDialog(pCtx, xArg(pCtx, 0));
    // A dialog that is not an agent dialog gives the empty string.
    if (vDialog instanceof IAgtDialog) {
      IAgent vAgent = ((IAgtDialog) vDialog).getAgent();
      while (vAgent != null && !(vAgent instanceof IAgentComputor)) vAgent = vAgent.getAgtParent();
      if (vAgent != null) vResult = ((IAgentComputor) vAgent).computeAsString(vDialog, fArgs[1] != null ? xArg(pCtx, 1).str() : null);
    }
    // Both null and empty results become XString.EMPTYSTRING.
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
