package com.velvevo.m.co.jelly;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;

/**
 * Base des tags Jelly des scripts d'un univers : la sous-classe implémente xDoTag ; doTag ajoute
 * l'encapsulation des erreurs. Les w-méthodes résolvent les références (attributs refAgent,
 * refDialog, refService) à partir des variables vDialog / vAgent du contexte Jelly, comme les
 * fonctions XPath (ZXPath) le font des variables de la transformation.
 */
public abstract class ZTag extends TagSupport {

  public static final String VAR_VDIALOG = "vDialog";

  public static final String VAR_VAGENT = "vAgent";

  /**
   * Final so every tag gets the same wrapping. A JellyTagException passes through unchanged, and
   * any other exception is wrapped with the tag's class name and kept as the cause.
   */
  public final void doTag(XMLOutput pOutput) throws JellyTagException {
    try {
      xDoTag(pOutput);
    } catch (JellyTagException e) {
      throw e;
    } catch (Exception e) {
      throw (JellyTagException) HLogMgr.hAddMessage(new JellyTagException("Echec à l'exécution du tag Jelly " + getClass().getName(), e), HLogMgr.hGetMessage(e));
    }
  }

  protected abstract void xDoTag(XMLOutput pOutput) throws Exception;

  /**
   * Agent désigné par un objet (agent, dialogue d'agent) ou par une référence relative à l'agent
   * du contexte (vAgent) ; null si rien n'est désigné.
   */
  public IWAgent wGetRefAgent(Object pRef) throws Exception {
    if (pRef instanceof IWAgent) return (IWAgent) pRef;
    if (pRef instanceof IWADialog) return ((IWADialog) pRef).hGetAgent();
    // An empty string counts as no reference. A non-empty one is resolved from the context agent,
    // and this throws when vAgent is not set.
    if (pRef instanceof CharSequence && pRef.toString().length() > 0) return wGetAgentFromCtx().hGetAgentParRef(pRef.toString());
    return null;
  }

  /**
   * Remonte de pAgent jusqu'au premier ancêtre qui produit un résultat, null sinon.
   */
  public IWAgentAvecResultat wGetAgentAvecResultat(IWAgent pAgent) throws Exception {
    IWAgent vAgent = pAgent;
    // The walk starts at pAgent itself, so an agent that already produces a result is returned as
    // is.
    while (vAgent != null && !(vAgent instanceof IWAgentAvecResultat)) {
      vAgent = vAgent.hGetAgentPere();
    }
    return (IWAgentAvecResultat) vAgent;
  }

  /**
   * Dialogue désigné par un objet dialogue ou par une url relative au dialogue du contexte ; le
   * dialogue du contexte (vDialog) si rien n'est désigné.
   */
  public IHDialog wGetRefDialogDefault(Object pRef) throws Exception {
    if (pRef instanceof IHDialog) return (IHDialog) pRef;
    if (pRef instanceof CharSequence && pRef.toString().length() > 0) return wGetDialogFromCtx().hGoTo(pRef.toString());
    // An empty string also falls back here. Unlike wGetDialogFromCtx, this returns null instead of
    // throwing when vDialog is unset.
    return (IHDialog) getContext().getVariable(VAR_VDIALOG);
  }

  /**
   * Service désigné par un objet (service ou dialogue de service) ou par une url relative au
   * dialogue du contexte ; null si rien n'est désigné.
   */
  public IWService wGetRefService(Object pRef) throws Exception {
    Object vObj = pRef;
    if (vObj instanceof IWService) return (IWService) vObj;
    // A string is first resolved to a dialog, and a target that is not a service dialog gives
    // null.
    if (vObj instanceof CharSequence && vObj.toString().length() > 0) vObj = wGetDialogFromCtx().hGoTo(vObj.toString());
    if (vObj instanceof IWSDialog) return ((IWSDialog) vObj).hGetService();
    return null;
  }

  public IHDialog wGetDialogFromCtx() throws Exception {
    Object vDialog = getContext().getVariable(VAR_VDIALOG);
    if (vDialog == null) throw HLogMgr.hNewException("Ce tag doit être utilisé dans un contexte disposant d'une variable 'vDialog'.");
    return (IHDialog) vDialog;
  }

  public IWAgent wGetAgentFromCtx() throws Exception {
    Object vAgent = getContext().getVariable(VAR_VAGENT);
    if (vAgent == null) throw HLogMgr.hNewException("Ce tag doit être utilisé dans un contexte disposant d'une variable 'vAgent'.");
    return (IWAgent) vAgent;
  }
}
