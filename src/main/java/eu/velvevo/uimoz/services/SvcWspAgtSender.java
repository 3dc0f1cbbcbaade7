package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspagt.SvcWspAgtDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat du service des agents d'un atelier quand Ask n'a pas rendu le dialogue d'un agent (le dialogue de l'agent a son
 * propre résultat) : l'erreur.
 */
public class SvcWspAgtSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspAgtDialog vDialog = (SvcWspAgtDialog) pDialog;
    // This sender never answers success. Without a recorded error, the fixed message "No agent
    // dialog." is sent with the 500.
    sendError500(vDialog.getError() != null ? vDialog.getError() : new LogMsg("No agent dialog."), pResp);
  }
}
