package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.liveCollab.SvcLiveCollabDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat du service liveCollab (JSON) : Connect répond {"token":..., "wsUrl":...}, le jeton du client auprès du serveur
 * LiveCollab et l'url WebSocket où le présenter (erreur 500 si le serveur n'a pu être joint) ; ReconnectServer une réponse
 * vide.
 */
public class SvcLiveCollabSender extends SenderHttpResponseBase {

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcLiveCollabDialog vDialog = (SvcLiveCollabDialog) pDialog;
    // Every action other than Connect answers 200 with an empty text body.
    if (!SvcLiveCollabDialog.CDACTION_CONNECT.equals(vDialog.getCdAction())) {
      pResp.setStatus(HttpServletResponse.SC_OK);
      pResp.setContentType(CONTENTTYPE_TEXT_UTF8);
      pResp.setContentLength(0);
      return;
    }
    String vToken = vDialog.getConnectResponseToken();
    // A missing token is taken to mean the LiveCollab server was not reached. The 500 goes out
    // before any body is written.
    if (vToken == null) {
      sendError500(new LogMsg("The LiveCollab server can not be reached."), pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      vJsonWriter.startObject();
      vJsonWriter.key("token").valString(vToken);
      // wsUrl may be absent and is then written as JSON null. The token is always a string at this
      // point.
      vJsonWriter.key("wsUrl").valStringOrNull(vDialog.getLiveCollabWsUrl());
      vJsonWriter.endObject();
    } finally {
      // Closing in finally ends the response body even when serialization throws.
      vWriter.close();
    }
  }
}
