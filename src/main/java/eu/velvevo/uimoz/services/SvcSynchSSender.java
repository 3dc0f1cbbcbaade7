package eu.velvevo.uimoz.services;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wspodb.service.synchs.SvcSynchSDialog;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service serveur de synchronisation : la réponse Fast Infoset du moteur (application/fastinfoset),
 * vide pour une requête sans réponse ou sans flux (vérification de connexion d'un client) ; 500 en cas d'erreur.
 */
public class SvcSynchSSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSynchSDialog vDialog = (SvcSynchSDialog) pDialog;
    if (vDialog.getMessageException() != null) {
      sendError500(vDialog.getMessageException(), pResp);
      return;
    }
    // The type is set before the empty check, so even an empty answer is labelled
    // application/fastinfoset.
    hSetContentType(pResp, "application/fastinfoset");
    IBlob vResponse = vDialog.getResponse();
    // No blob, and a blob whose length is zero or less, both give an empty body with
    // Content-Length 0.
    if (vResponse == null || vResponse.getLength() <= 0) {
      pResp.setContentLength(0);
      return;
    }
    pResp.setContentLength((int) vResponse.getLength());
    OutputStream vOut = pResp.getOutputStream();
    // Only the input stream is closed here. The output stream is flushed and left to the
    // container.
    try (InputStream vIn = vResponse.getInputStream(true)) {
      vIn.transferTo(vOut);
    }
    vOut.flush();
  }
}
