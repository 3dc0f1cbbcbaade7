/*
 * Sends an export dialog's archive as a zip download, or sends the dialog's error as a 500. The
 * error path is taken when the dialog carries an error or when it produced no archive.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.export.SvcExportDialog;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the archive of an export (application/zip, named after the workspace code), or a 500 with the dialog error.
 */
public class SvcExportSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    IBlob vResult = vDialog.getExportResult();
    if (vDialog.getError() != null || vResult == null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setStatus(HttpServletResponse.SC_OK);
    pResp.setContentType("application/zip");
    pResp.setContentLength((int) vResult.getLength());
    // The dialog parameter names the downloaded file, so a parameter "mywsp" gives the header
    // attachment; filename="mywsp.zip".
    pResp.setHeader("Content-Disposition", "attachment; filename=\"" + vDialog.getParam() + ".zip\"");
    OutputStream vOut = pResp.getOutputStream();
    vResult.writeIn(vOut);
    // Buffered bytes are flushed after writeIn, but the servlet output stream is left open.
    vOut.flush();
  }
}
