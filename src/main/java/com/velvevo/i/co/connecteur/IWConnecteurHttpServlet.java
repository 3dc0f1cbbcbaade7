package com.velvevo.i.co.connecteur;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connecteur entre les servlets (EServletService, EServletAgent) et les dialogues d'un univers : il
 * crée le dialogue d'un service ou d'un agent à partir de la requête HTTP, puis envoie la page de
 * résultat du dialogue exécuté. Sa classe est déclarée par le contexte d'exécution http-servlet de
 * l'univers (attribut classe-connecteur).
 */
public interface IWConnecteurHttpServlet {

  /**
   * @param pPathInfo suite de l'url après le code du service (commence par '/'), null si aucune
   */
  public IWSDialog hCreateDialogFromServlet(IWService pService, IWUser pUser, HttpServletRequest pRequest, String pPathInfo) throws Exception;

  /**
   * Creates the dialog of an agent from the request. Unlike the service variant it takes no path
   * info; HConnecteurHttpServlet passes null to the params initializer in its place.
   */
  public IWADialog hCreateDialogFromServlet(IWAgent pAgent, IWUser pUser, HttpServletRequest pRequest) throws Exception;

  /**
   * Envoie dans pResponse la page de résultat de pDialog.
   */
  public void hForward(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
}
