/*
 * Sends a temporary HTTP redirect, after the servlet container encodes the URL, which may add the
 * session id.
 */
package com.velvevo.i.co.pages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirection HTTP (302) vers pUrl.
 */
public class HPageRedirect {

  public static void hForward(HttpServletRequest pRequest, HttpServletResponse pResponse, String pUrl) throws Exception {
    pResponse.sendRedirect(pResponse.encodeRedirectURL(pUrl));
  }
}
