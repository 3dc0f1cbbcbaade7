package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie la page de résultat d'un dialogue exécuté (IHDialog.hGetPageResultat()) : une page
 * IHPageResultatServlet s'écrit elle-même ; un dialogue sans page (ex. Quitter) répond 204.
 */
public class HPageDialog {

  public static void hForward(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    Object vPage = pDialog.hGetPageResultat();
    if (vPage instanceof IHPageResultatServlet) {
      ((IHPageResultatServlet) vPage).hExecute(pDialog, pRequest, pResponse);
    } else if (vPage == null) {
      // A null page sends 204 with no body.
      pResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
    } else {
      // Any other page type cannot be written by a servlet. The error names the dialog action and
      // the page.
      throw HLogMgr.hNewException("La page de r\u00e9sultat du dialogue '" + pDialog.hGetCdAction() + "' n'est pas envoyable par une servlet : " + vPage);
    }
  }
}
