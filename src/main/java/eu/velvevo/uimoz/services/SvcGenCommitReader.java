/*
 * Fills a SvcGenCommitDialog from the request's refUri, cdGen and uriSubInst parameters. Each
 * setter is called only when its parameter is present, so absent ones keep the dialog's existing
 * values.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.gencommit.SvcGenCommitDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcGenCommitReader extends ReaderParamsBase {
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_CDGEN = "cdGen";
  public static final String PARAM_URISUBINST = "uriSubInst";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // The three parameters are read independently; none is required or checked here.
    String vRefUri = pRequest.getParameter(PARAM_REFURI);
    if (vRefUri != null) {
      ((SvcGenCommitDialog) pDialog).setRefUri(vRefUri);
    }
    String vCdGen = pRequest.getParameter(PARAM_CDGEN);
    if (vCdGen != null) {
      ((SvcGenCommitDialog) pDialog).setCdGen(vCdGen);
    }
    String vUriSubInst = pRequest.getParameter(PARAM_URISUBINST);
    if (vUriSubInst != null) {
      ((SvcGenCommitDialog) pDialog).setUriSubInst(vUriSubInst);
    }
  }
}
