package com.velvevo.i.co.pages;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page d'erreur des servlets : l'erreur est publiée dans les logs, et la réponse (si elle n'est pas
 * déjà engagée) est une page HTML d'état 500 donnant les messages de l'erreur.
 */
public class HPageErreur extends HPageHtml {

  public static void hForward(Throwable pError, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // hGetMessage rend la pile de messages de l'erreur et l'oublie : elle est lue une fois, publiée
    // puis écrite dans la page.
    IHLogMessage vMessage = HLogMgr.hGetMessage(pError);
    HLogMgr.hPublishMessage(vMessage);
    // Once the response is committed, its status can no longer change, so the error is kept only
    // in the logs.
    if (pResponse.isCommitted()) return;
    // Drops any partial output still buffered so that the error page does not follow it.
    // resetBuffer would throw on a committed response.
    pResponse.resetBuffer();
    StringBuilder vBody = new StringBuilder(512);
    vBody.append("<h1>Erreur</h1>\n<p class=\"url\">").append(xEscape(pRequest.getRequestURI())).append("</p>\n<ul class=\"messages\">\n");
    if (vMessage != null) {
      // Du message le plus général (ajouté en dernier) au plus précis.
      for (IHLogMessage vMsg = vMessage; vMsg != null; vMsg = vMsg.hGetFather()) {
        vBody.append("<li>").append(xEscape(vMsg.hGetText())).append("</li>\n");
      }
    } else {
      // When the error has no message stack, its toString is shown instead.
      vBody.append("<li>").append(xEscape(String.valueOf(pError))).append("</li>\n");
    }
    vBody.append("</ul>");
    xWritePage(pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Erreur", vBody.toString());
  }
}
