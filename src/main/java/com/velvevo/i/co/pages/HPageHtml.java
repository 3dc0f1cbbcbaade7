package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ecriture des pages HTML simples des servlets (erreur, contrôle de contexte, authentification).
 */
abstract class HPageHtml {

  /** Echappe &lt; &gt; &amp; et les guillemets. */
  static String xEscape(String pText) {
    // Null gives "", so optional values can go straight into the page.
    if (pText == null) return "";
    StringBuilder vBuf = new StringBuilder(pText.length() + 16);
    for (int i = 0; i < pText.length(); i++) {
      char vCar = pText.charAt(i);
      // Apostrophes are left as is, so escaped values must only go in double-quoted attributes, as
      // they do in these pages.
      switch (vCar) {
      case '<': vBuf.append("&lt;"); break;
      case '>': vBuf.append("&gt;"); break;
      case '&': vBuf.append("&amp;"); break;
      case '"': vBuf.append("&quot;"); break;
      default: vBuf.append(vCar);
      }
    }
    return vBuf.toString();
  }

  /** Titre de l'univers (intitulé, sinon code). */
  static String xTitle(IWUnivers pUnivers) {
    if (pUnivers == null) return "";
    String vTitle = pUnivers.hGetIntitule();
    return vTitle != null ? vTitle : pUnivers.hGetCode();
  }

  /** Url complète de la requête (avec sa query string). */
  static String xRequestUrl(HttpServletRequest pRequest) {
    String vQuery = pRequest.getQueryString();
    // getRequestURI leaves out the query string, so it is added back. For example "/app/s" and
    // "a=1" give "/app/s?a=1".
    return vQuery == null ? pRequest.getRequestURI() : pRequest.getRequestURI() + '?' + vQuery;
  }

  /**
   * Ecrit une page HTML (UTF-8, non mise en cache) de titre pTitle et de corps pBody (déjà échappé).
   */
  static void xWritePage(HttpServletResponse pResponse, int pStatus, String pTitle, String pBody) throws Exception {
    pResponse.setStatus(pStatus);
    // The content type must be set before getWriter, or the writer ignores the UTF-8 charset.
    pResponse.setContentType("text/html; charset=UTF-8");
    pResponse.setHeader("Cache-Control", "no-cache, no-store");
    pResponse.setHeader("Pragma", "no-cache");
    PrintWriter vWriter = pResponse.getWriter();
    vWriter.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/><title>");
    vWriter.write(xEscape(pTitle));
    vWriter.write("</title></head>\n<body>\n");
    // pBody is written unchanged, so callers must have escaped it.
    vWriter.write(pBody);
    vWriter.write("\n</body></html>\n");
    vWriter.flush();
  }
}
