/*
 * Copies the refUriLive and refUriHist request parameters onto a SvcHistoryDialog. Each setter
 * runs only when its parameter is present, so a missing one leaves the dialog value as it was.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.history.SvcHistoryDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcHistoryReader extends ReaderParamsBase {
  public static final String PARAM_REFURILIVE = "refUriLive";
  public static final String PARAM_REFURIHIST = "refUriHist";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // The cast throws ClassCastException if the dialog is of another type.
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURILIVE);
    if (vRefUri != null) {
      vDialog.setParamRefUriLive(vRefUri);
    }
    String vRefUriHist = pRequest.getParameter(PARAM_REFURIHIST);
    if (vRefUriHist != null) {
      vDialog.setParamRefUriHist(vRefUriHist);
    }
  }
}
