package com.velvevo.m.co.dialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Initialise un dialogue à partir d'une requête de servlet.
 */
public interface IHInitParamsServlet {

  /**
   * In HInitParamsWebdav, pResiduPath becomes the resource path unless a PathRes field replaces
   * it.
   */
  void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception;

  /**
   * true si l'initialiseur lit lui-même toute la requête (cdaction et param compris).
   */
  boolean hIsInitFromServletTotalManage();
}
