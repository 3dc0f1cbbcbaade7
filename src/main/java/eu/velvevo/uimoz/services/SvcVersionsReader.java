/*
 * Copies the refUri and comment request parameters into a version dialog.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.version.SvcVersionDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service des versions : refUri (noeud vivant), comment (commentaire de la version créée).
 */
public class SvcVersionsReader extends ReaderParamsBase {
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_COMMENT = "comment";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcVersionDialog vDialog = (SvcVersionDialog) pDialog;
    String vRefUri = pRequest.getParameter(PARAM_REFURI);
    // Each value is set only when the request carries the parameter, so an absent refUri or
    // comment keeps the dialog's existing value rather than overwriting it with null.
    if (vRefUri != null) {
      vDialog.setParamRefUri(vRefUri);
    }
    String vComment = pRequest.getParameter(PARAM_COMMENT);
    if (vComment != null) {
      vDialog.setParamComment(vComment);
    }
  }
}
