package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Lecteur des dialogues du service ping : seuls cdaction et param (version du coeur de l'application
 * cliente) sont lus, par le connecteur.
 */
public class SvcPingReader extends ReaderParamsBase {

  /**
   * Copies nothing: the dialog needs no request parameter beyond those the connector reads.
   */
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
  }
}
