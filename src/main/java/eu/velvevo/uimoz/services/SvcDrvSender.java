/*
 * Writes the reply to a drive dialog. A dialog that carries an error is handed to sendError500 and
 * nothing else is written. Otherwise the reply is an empty text/plain body with status 200.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.drv.SvcDrvDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcDrvSender extends SenderHttpResponseBase {
  @Override public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcDrvDialog vDialog = (SvcDrvDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setStatus(200);
    pResp.setContentType("text/plain");
    pResp.setContentLength(0);
  }
}
