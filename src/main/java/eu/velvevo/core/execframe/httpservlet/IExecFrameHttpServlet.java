package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.execframe.IExecFrame;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cadre d'exécution des dialogues pour les requêtes http d'une servlet.
 */
public interface IExecFrameHttpServlet extends IExecFrame {

  /**
   * @return le connecteur qui crée les dialogues à partir des requêtes et envoie leurs résultats.
   */
  public IHttpRequestConnector getHttpRequestConnector();

  /**
   * Envoie au client l'erreur survenue au traitement de la requête.
   */
  public void handleError(ILogMsg pMsg, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
}
