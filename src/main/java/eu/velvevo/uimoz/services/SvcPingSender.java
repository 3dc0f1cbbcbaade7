package eu.velvevo.uimoz.services;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.ping.SvcPing;
import eu.velvevo.core.service.ping.SvcPingDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Emetteur des résultats du service ping (JSON) :
 * <ul>
 * <li>Ping : versions du coeur acceptées par le serveur (minCoreVersion, maxCoreVersion) et version du
 * serveur ;</li>
 * <li>GetServerInfo : version du serveur, version minimale des clients, sécurité renforcée ;</li>
 * <li>ReadLogs : réponse vide.</li>
 * </ul>
 * Une erreur du dialogue (version du client trop ancienne) est envoyée en 500 avec son message XML.
 */
public class SvcPingSender extends SenderHttpResponseBase {

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPingDialog vDialog = (SvcPingDialog) pDialog;
    // The error is checked before the action, so with an error set every action, ReadLogs
    // included, answers 500.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    String vCdAction = vDialog.getCdAction();
    if (SvcPingDialog.CDACTION_Ping.equals(vCdAction)) {
      // Only Ping needs the service, for the accepted core version range. GetServerInfo reads
      // ScFramework alone.
      SvcPing vSvcPing = (SvcPing) vDialog.getService();
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("minCoreVersion").valString(vSvcPing.getMinCoreVersion());
        vJsonWriter.key("maxCoreVersion").valString(vSvcPing.getMaxCoreVersion());
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else if (SvcPingDialog.CDACTION_GetServerInfo.equals(vCdAction)) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("minClientVersion").valString(ScFramework.getMinClientVersion());
        // The key is written only when enhanced security is on. Otherwise it is absent rather than
        // false, so clients must read a missing key as false.
        if (ScSecurity.isEnhancedSecurity()) {
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else {
      // Every other action, ReadLogs among them, gets 200 with an empty text/plain body.
      pResp.setStatus(HttpServletResponse.SC_OK);
      pResp.setContentType("text/plain; charset=UTF-8");
      pResp.setContentLength(0);
    }
  }
}
