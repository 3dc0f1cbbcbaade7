/*
 * Reports an import result. A dialog error becomes a 500 reply, a non-empty rejected list becomes
 * a 420 plain text body, and otherwise an empty 200 reply is sent.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.importer.SvcImportDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcImportSender extends SenderHttpResponseBase {
  /**
   * Builds the response of an import. Rejected source uris are returned one
   * per line with a 420 status.
   */
  @Override
  public void xSendDialogResult(final IDialog pDialog, final HttpServletRequest pReq, final HttpServletResponse pResp) throws Exception {
    final SvcImportDialog vDialog = (SvcImportDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    // A null or empty rejected list falls through to the 200 reply.
    if (vDialog.getSrcUriRejected() != null && vDialog.getSrcUriRejected().size() > 0) {
      final StringBuilder vBuf = new StringBuilder();
      for (final String vUri : vDialog.getSrcUriRejected()) {
        vBuf.append(vUri);
        vBuf.append("\n");
      }
      // Drops the trailing newline. The list is non-empty here, so the builder holds at least one
      // character; for example [a, b] gives "a\nb".
      vBuf.setLength(vBuf.length() - 1);
      pResp.setStatus(420);
      pResp.setContentType("text/plain");
      final Writer vWriter = getWriterUTF8(pResp);
      vWriter.write(vBuf.toString());
      vWriter.close();
      return;
    }
    pResp.setStatus(HttpServletResponse.SC_OK);
    pResp.setContentType("text/plain");
    pResp.setContentLength(0);
  }
}
