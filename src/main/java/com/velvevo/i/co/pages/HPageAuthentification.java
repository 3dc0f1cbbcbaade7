package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ecran d'authentification : formulaire (champs account, password, uridest) envoyé à la servlet
 * d'authentification (EServletAuthentification) de l'univers.
 */
public class HPageAuthentification extends HPageHtml {

  /**
   * Chemin (dans la web-app) où la servlet EServletAuthentification est déclarée (web.xml) ; le code
   * de l'univers lui est ajouté.
   */
  public static String sUrlServletAuthentification = "/auth";

  /**
   * Authentification demandée pour la page en cours (qui devient la destination).
   */
  public static void hForward(IWUnivers pUnivers, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // The current url, query string included, becomes uridest so that the user comes back to the
    // same page once authenticated.
    hForward(pUnivers, xRequestUrl(pRequest), null, pRequest, pResponse);
  }

  /**
   * @param pPageDest page où aller une fois authentifié (null : la page en cours)
   * @param pMessage message à afficher (peut être null)
   */
  public static void hForward(IWUnivers pUnivers, String pPageDest, String pMessage, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    xWriteForm(pUnivers, null, pPageDest, pMessage, null, HttpServletResponse.SC_OK, pRequest, pResponse);
  }

  /**
   * HPageAuthentificationErreur also uses this form, passing the typed account, an error and
   * status 401. The password field is always written empty.
   */
  static void xWriteForm(IWUnivers pUnivers, String pAccount, String pPageDest, String pMessage, String pError, int pStatus, HttpServletRequest pRequest,
      HttpServletResponse pResponse) throws Exception {
    if (pPageDest == null) pPageDest = xRequestUrl(pRequest);
    // The action is the context path, the servlet path, '/' and the universe code. For example
    // "/app" + "/auth" + "/" + "u1" gives "/app/auth/u1". With no universe the url ends with '/'.
    String vAction = pRequest.getContextPath() + sUrlServletAuthentification + '/' + (pUnivers != null ? pUnivers.hGetCode() : "");
    StringBuilder vBody = new StringBuilder(1024);
    vBody.append("<h1>").append(xEscape(xTitle(pUnivers))).append("</h1>\n");
    if (pMessage != null) vBody.append("<p class=\"message\">").append(xEscape(pMessage)).append("</p>\n");
    if (pError != null) vBody.append("<p class=\"error\">").append(xEscape(pError)).append("</p>\n");
    vBody.append("<form method=\"post\" action=\"").append(xEscape(vAction)).append("\">\n");
    // uridest comes from the request url, so it is escaped like every other attribute value.
    vBody.append("<input type=\"hidden\" name=\"uridest\" value=\"").append(xEscape(pPageDest)).append("\"/>\n");
    vBody.append("<label>Compte <input type=\"text\" name=\"account\" value=\"").append(xEscape(pAccount)).append("\"/></label>\n");
    vBody.append("<label>Mot de passe <input type=\"password\" name=\"password\"/></label>\n");
    vBody.append("<input type=\"submit\" value=\"Connexion\"/>\n</form>");
    xWritePage(pResponse, pStatus, xTitle(pUnivers), vBody.toString());
  }
}
