/*
 * Sends the outcome of a generation commit dialog. An error yields status 500 and the error is
 * published to the log. Otherwise only the "Commit" action sets status 200, and no body is written
 * in either case.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.gencommit.SvcGenCommitDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcGenCommitSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcGenCommitDialog vDialog = (SvcGenCommitDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if (vDialog.getError() != null) {
      sendError(vDialog, pReq, pResp);
      return;
    }
    // getCdAction must not be null on this path, since equals is called on it; any action other
    // than "Commit" leaves the status untouched.
    if (vCdAction.equals("Commit")) {
      pResp.setStatus(HttpServletResponse.SC_OK);
    }
  }

  protected void sendError(SvcGenCommitDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) {
    pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    if (pDialog.getError() != null) {
      LogMgr.publishMessage(pDialog.getError());
    }
  }

}
