package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.util.Arrays;

/**
 * Liste des agents liés d'un agent (premier agent avec liens en remontant), selon des critères (ancienne génération, comme agentsLies en dtm).
 * <UL><LI>Param 1 : agent ou dialogue<LI>Param 2 : critères (optionnel)</UL>
 */
public class ZXPathLinkedAgents extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathLinkedAgents() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // Any referenced object that is not an IWAgentAvecLiens, including null, skips the lookup.
    Object vAgtLinker = wGetRefAgentAvecLiens(pCtx, xArg(pCtx, 0));
    if (vAgtLinker instanceof IWAgentAvecLiens) {
      IWAgentAvecLiens vAgentPere = (IWAgentAvecLiens) vAgtLinker;
      // The criteria are the raw Java object of the second argument, or null when there is none.
      Object vCriteres = fArgs[1] != null ? xArg(pCtx, 1).object() : null;
      try {
        IWAgent[] vArray = vAgentPere.hGetAgentsLies((IHDialog) wGetDialogFromCtx(pCtx), vCriteres);
        if (vArray != null) return new XObject(Arrays.asList(vArray));
      } catch (Exception e) {
        // Failures are rethrown with the parent agent named in the message.
        throw LogMgr.addMessage(e, "Impossible de créer la liste des fils de " + vAgentPere + ".");
      }
    }
    return null;
  }
}
