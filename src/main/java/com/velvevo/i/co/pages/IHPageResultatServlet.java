package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page de résultat d'un dialogue (IHDialog.hGetPageResultat()) qui s'écrit elle-même dans la réponse
 * HTTP (ex. les résultats WebDAV).
 */
public interface IHPageResultatServlet {

  /**
   * Writes the status, headers and body itself. HPageDialog.hForward adds nothing to the response
   * afterwards.
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
}
