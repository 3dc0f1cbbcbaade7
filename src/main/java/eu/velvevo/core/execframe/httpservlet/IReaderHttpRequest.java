package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Lecteur des paramètres d'un dialogue dans une requête http.
 */
public interface IReaderHttpRequest {

  /**
   * Initialise les paramètres du dialogue à partir de la requête.
   * @param pResiduPath reste du chemin de l'url après le code du service (ou null).
   */
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception;

  /**
   * @return true si ce lecteur lit lui-même tous les paramètres ; false si le connecteur doit d'abord
   *         lire les paramètres "cdaction" et "param".
   */
  public boolean isInitFromServletFullyHandled();
}
