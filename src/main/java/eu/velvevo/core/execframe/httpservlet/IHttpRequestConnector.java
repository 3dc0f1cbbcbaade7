package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connecteur entre les requêtes http et les dialogues : il crée et initialise les dialogues à partir
 * des requêtes (via ses lecteurs) et envoie leurs résultats (via ses émetteurs).
 */
public interface IHttpRequestConnector {

  /**
   * Called by the frame loader before injectParams(), so the returned loader can already reach the
   * frame.
   */
  public void setExecFrame(IExecFrameHttpServlet pExecFrame);

  /**
   * Crée le dialogue d'un service et l'initialise à partir de la requête.
   * @param pResiduPath reste du chemin de l'url après le code du service (ou null).
   */
  public ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResiduPath) throws Exception;

  /**
   * Crée le dialogue d'un agent et l'initialise à partir de la requête.
   */
  public IAgtDialog createDialogFromServlet(IAgent pAgent, IUser pUser, HttpServletRequest pReq) throws Exception;

  /**
   * Envoie le résultat du dialogue.
   */
  public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

  /**
   * @return le loader qui lit la déclaration (lecteurs, émetteurs...) de ce connecteur.
   */
  public FragmentSaxHandlerBase injectParams();
}
