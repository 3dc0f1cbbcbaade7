package com.velvevo.m.ge.agent;

import com.velvevo.m.co.donnee.IComputedData;

import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.agent.AgentBase;
import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Agent d'une publication navigable (pages, groupes de pages). Ses dialogues sont des AgtDialogNavigableBase ; son
 * résultat (wGetResultat, computeAsString pour les sous-classes calculables) est par défaut le script d'entrée de son
 * dialogue : un dialogue de l'agent, créé dans le contexte du dialogue appelant, avec l'action pParams s'il y en a une.
 */
public abstract class AgentNavigableBase extends AgentBase implements IAgentNavigable {

  @Override
  protected Class getClassDialog() {
    // A subclass returning a class that does not implement IAgtDialogNavigable gets an empty
    // result, since no entry script is written then.
    return AgtDialogNavigableBase.class;
  }

  /**
   * Le résultat de l'agent pour le dialogue pDialog.
   */
  protected IComputedData wGetResultat(IDialog pDialog, String pParams) throws Exception {
    // An IAgtDialog caller is passed to newDialog; any other non-null caller only lends its
    // context, and null gives a dialog with neither.
    IAgtDialog vDialog = pDialog instanceof IAgtDialog ? newDialog((IAgtDialog) pDialog) : newDialog();
    if (!(pDialog instanceof IAgtDialog) && pDialog != null) vDialog.setContext(pDialog.getContext());
    // An empty pParams is treated like null: no action is set.
    if (pParams != null && pParams.length() > 0) vDialog.setCdAction(pParams);
    StringBuilder vBuf = new StringBuilder();
    if (vDialog instanceof IAgtDialogNavigable) ((IAgtDialogNavigable) vDialog).hWriteScriptEntree(vBuf);
    // The script is written once here; every method of the returned data serves this same string.
    final String vResult = vBuf.toString();
    return new IComputedData() {
      public String getMime() {
        return "text/plain";
      }

      public String getUrlRes() throws Exception {
        // The data is computed per call, not a static resource, so it has no URL.
        throw new Exception("Cette donnée n'est pas une ressource statique.");
      }

      public String getString() {
        return vResult;
      }

      public Node getNode() {
        return null;
      }

      public boolean isResRef() {
        return false;
      }

      public void writeValue(Writer pWriter) throws Exception {
        pWriter.write(vResult);
      }
    };
  }

  /** Forme IAgentComputor des sous-classes calculables (HAgentPages, HAgentGroupPages). */
  public String computeAsString(IDialog pDialog, String pArguments) throws Exception {
    return wGetResultat(pDialog, pArguments).getString();
  }

  /** Forme IAgentComputor des sous-classes calculables. */
  public IComputedData computeAsData(IDialog pDialog, String pArguments) throws Exception {
    return wGetResultat(pDialog, pArguments);
  }
}
