package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Echec d'authentification (compte inconnu ou mot de passe faux) : l'écran d'authentification, avec
 * le compte saisi et le message d'erreur, en état 401.
 */
public class HPageAuthentificationErreur extends HPageHtml {

  public static final String MSG_ERREUR = "Compte ou mot de passe incorrect.";

  /**
   * @param pPassword mot de passe saisi (jamais réécrit dans la page)
   */
  public static void hForward(IWUnivers pUnivers, String pAccount, String pPassword, String pPageDest, HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws Exception {
    // Writes the login form again with the typed account, the fixed error text and status 401.
    // pPassword is never passed on.
    HPageAuthentification.xWriteForm(pUnivers, pAccount, pPageDest, null, MSG_ERREUR, HttpServletResponse.SC_UNAUTHORIZED, pRequest, pResponse);
  }
}
