package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.itemdyngen.SvcItemDynGenDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service de génération dynamique : refUri (item), cdGen (code du module de génération), path (fichier de
 * la génération, index.html par défaut), skinCode.
 */
public class SvcItemDynGenReader extends ReaderParamsBase {
  /**
   * Names of the query parameters read below.
   */
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_CDGEN = "cdGen";
  public static final String PARAM_PATH = "path";
  public static final String PARAM_SKINCODE = "skinCode";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // An absent parameter is stored as null; no default path is applied here.
    SvcItemDynGenDialog vDialog = (SvcItemDynGenDialog) pDialog;
    vDialog.setRefUri(pRequest.getParameter(PARAM_REFURI));
    vDialog.setCdGen(pRequest.getParameter(PARAM_CDGEN));
    vDialog.setPath(pRequest.getParameter(PARAM_PATH));
    vDialog.setSkinCode(pRequest.getParameter(PARAM_SKINCODE));
  }
}
