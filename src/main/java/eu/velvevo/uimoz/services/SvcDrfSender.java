/*
 * Answers a DRF dialog with an error 500 when it failed, and otherwise with an empty 200
 * text/plain response.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.drf.SvcDrfDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcDrfSender extends SenderHttpResponseBase {

   @Override
   public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
      if (vDialog.getError() != null) {
         sendError500(vDialog.getError(), pResp);
      } else {
         pResp.setStatus(200);
         pResp.setContentType("text/plain");
         // A content length of 0 marks the success response as carrying no body.
         pResp.setContentLength(0);
      }
   }

}
