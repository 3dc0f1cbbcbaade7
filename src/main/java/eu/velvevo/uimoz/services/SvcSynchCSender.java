/*
 * Writes the reply of the synchronization client service as UTF-8 JSON sent as text/plain,
 * choosing its shape from the dialog's action code. A message exception on the dialog becomes an
 * error 500 before any action is looked at. Each branch writes server properties through
 * writeServerProps, which keeps the stored password out, and closes the writer in a finally block
 * even when serialization throws. An action code that matches no branch gets no body from this
 * method.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wspodb.service.synchc.SvcSynchCDialog;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSynchCSender extends SenderHttpResponseBase {


  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSynchCDialog vDialog = (SvcSynchCDialog) pDialog;
    if (vDialog.getMessageException() != null) {
      sendError500(vDialog.getMessageException(), pResp);
      return;
    }

    String vCdAction = vDialog.getCdAction();
    // ListServers gives a JSON array with one properties object per server engine, empty when the
    // dialog has none.
    if (vCdAction.equals("ListServers")) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vWriter = hGetWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startArray();
        for (ICSynchEngine vServer : vDialog.getServerEngines()) {
          writeServerProps(vJsonWriter, vServer.getSynchServerProperties());
        }
        vJsonWriter.endArray();
      } finally {
        vWriter.close();
      }

    } else if (vCdAction.equals("CreateServer") || vCdAction.equals("SetServerProps")) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vWriter = hGetWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        writeServerProps(vJsonWriter, vDialog.getServerEngine().getSynchServerProperties());
      } finally {
        vWriter.close();
      }
    } else if (vCdAction.equals("GetServerInfo")) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vWriter = hGetWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        ICSynchEngine vEngine = vDialog.getServerEngine();
        // Shape: {"props":{...},"status":{"connection":...}}, where the connection status is
        // written as a string.
        vJsonWriter.startObject();
        vJsonWriter.key("props");
        writeServerProps(vJsonWriter, vEngine.getSynchServerProperties());
        vJsonWriter.key("status");
        vJsonWriter.startObject();
        vJsonWriter.key("connection").valString(vEngine.getConnection().getConnStatus(false));
        vJsonWriter.endObject();

        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    }
  }


  @SuppressWarnings("unchecked")
  protected void writeServerProps(IJsonSerializer pJson, ValueSynchServer pSynchServerProperties) throws Exception {

    pJson.startObject();
    // id, url and title always come first, before the optional nested objects.
    pJson.key("id").valNumber(pSynchServerProperties.getId());
    pJson.key("url").valString(pSynchServerProperties.getUrl());
    pJson.key("title").valString(pSynchServerProperties.getTitle());

    // Write connectionProps
    if (pSynchServerProperties.getConnectionProps() != null) {
      pJson.key("connectionProps");
      pJson.startObject();
      // The map's iteration order decides the key order, and savePassword takes the place where
      // the password entry would have been.
      for (Map.Entry<String, IValue<?>> vEntry : pSynchServerProperties.getConnectionProps().getPojo().entrySet()) {
        String vKey = vEntry.getKey();
        if (!vKey.equals("password")) { // Le mot de passe n'est pas renvoye, seule sa presence est signalee
          pJson.key(vKey);
          IValue<?> vValue = vEntry.getValue();
          // Values that can write their own JSON do so; others are written from their plain
          // object.
          if (vValue != null && vValue instanceof IJsonisable) {
            ((IJsonisable) vValue).writeJson(pJson);
          } else {
            pJson.val(vValue.getPojo());
          }
        } else if (vEntry.getValue().getPojo().toString().length() > 0) {
          pJson.key("savePassword").valBoolean(true);
        }
      }
      pJson.endObject();
    }

    // write additionalProps
    if (pSynchServerProperties.getAdditionalProps() != null) {
      pJson.key("additionalProps");
      // The additional properties write themselves as one JSON value under the key
      // additionalProps.
      pSynchServerProperties.getAdditionalProps().writeJson(pJson);
    }

    pJson.endObject();
  }

}
