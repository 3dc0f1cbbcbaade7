/*
 * Copies dialogPath, contextCode and agtParams from the request into an agent-service dialog. Each
 * value is set only when its parameter is present, so absent ones keep the dialog's existing
 * values.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.wspagt.SvcWspAgtDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service des agents d'un atelier : dialogPath (chemin de l'agent), contextCode, agtParams (query string
 * passée au dialogue de l'agent trouvé).
 */
public class SvcWspAgtReader extends ReaderParamsBase {
  public static final String PARAM_DIALOGPATH = "dialogPath";
  public static final String PARAM_CONTEXTCODE = "contextCode";
  public static final String PARAM_AGTPARAMS = "agtParams";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspAgtDialog vDialog = (SvcWspAgtDialog) pDialog;
    String vPath = pRequest.getParameter(PARAM_DIALOGPATH);
    if (vPath != null) vDialog.setParamDialogPath(vPath);
    String vCtx = pRequest.getParameter(PARAM_CONTEXTCODE);
    if (vCtx != null) vDialog.setParamContextCode(vCtx);
    // agtParams is stored as one unparsed string, and its query-string content reaches the dialog
    // unchanged for the agent's own dialog to use.
    String vAgtParams = pRequest.getParameter(PARAM_AGTPARAMS);
    if (vAgtParams != null) vDialog.setParamAgtParams(vAgtParams);
  }
}
