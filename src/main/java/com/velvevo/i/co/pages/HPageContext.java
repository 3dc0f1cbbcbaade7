package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page du contrôle de contexte (ControleContexte = CtxOk) : une requête sans "ctx=ok" reçoit une page
 * qui rappelle la même url avec ctx=ok (par script, ou par le lien si le navigateur n'exécute pas le
 * script).
 */
public class HPageContext extends HPageHtml {

  public static void hForward(IWUnivers pUnivers, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    String vUrl = xRequestUrl(pRequest);
    // Appends with '?' or '&' depending on whether a query string is already present. For example
    // "/a?x=1" gives "/a?x=1&ctx=ok".
    vUrl = vUrl.concat(vUrl.indexOf('?') < 0 ? "?ctx=ok" : "&ctx=ok");
    String vUrlHtml = xEscape(vUrl);
    StringBuilder vBody = new StringBuilder(256);
    // Quotes and backslashes are escaped for JavaScript, and '<' becomes \x3c so that "</script>"
    // in the url cannot end the script element.
    vBody.append("<script type=\"text/javascript\">window.location.replace(\"").append(vUrl.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c"))
        .append("\");</script>\n");
    vBody.append("<p><a href=\"").append(vUrlHtml).append("\">").append(xEscape(xTitle(pUnivers))).append("</a></p>");
    xWritePage(pResponse, HttpServletResponse.SC_OK, xTitle(pUnivers), vBody.toString());
  }
}
