/*
 * Fills a generation dialog from the refUri, uriSubInst and skinCode request parameters. Each is
 * set only when the request carries it, so absent parameters leave the dialog's values untouched.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service de génération : refUri (item racine), uriSubInst (pile des codes de génération), skinCode.
 */
public class SvcWspGenReader extends ReaderParamsBase {
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_URISUBINST = "uriSubInst";
  public static final String PARAM_SKINCODE = "skinCode";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURI);
    if (vRefUri != null) vDialog.setRefUri(vRefUri);
    String vUriSubInst = pRequest.getParameter(PARAM_URISUBINST);
    // uriSubInst is passed as a single string; it is not split into codes here.
    if (vUriSubInst != null) vDialog.setUriSubInst(vUriSubInst);
    String vSkin = pRequest.getParameter(PARAM_SKINCODE);
    if (vSkin != null) vDialog.setSkinCode(vSkin);
  }
}
