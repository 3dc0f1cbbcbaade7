/*
 * Error response for a WebDAV request. It holds an HTTP status code, 500 unless set otherwise, and
 * an optional log message. When sent, it disables caching and calls sendError with the WebDAV
 * status text for that code.
 */
package com.velvevo.m.co.dialog.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import eu.velvevo.core.webdav.WebdavConstant;

/** Webdav.
 *<p>Cet objet encapsule l'envoi de la réponse dans le cas où une erreur est survenue
 */
public class WResultatError implements ISenderHttpResponse{

  /*------------------------------------------------------------------------------------------
   * TRACE
   *------------------------------------------------------------------------------------------*/
  
  public static TracePoint sTrace = TraceMgr.register(WResultatError.class.getName(),
      "Trace les résultats en erreur d'une requête Webdav.", true);
  
  /*------------------------------------------------------------------------------------------
   * DATA
   *------------------------------------------------------------------------------------------*/
  
  /**le code de la réponse */
  protected int fError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  
  /** log éventuel de l'erreur                                                               */
  protected ILogMsg fLogMsg = null;
  
  
  /*------------------------------------------------------------------------------------------
   * CONSTRUCTOR
   *------------------------------------------------------------------------------------------*/

  public WResultatError() { }

  /**
   * Creates a result with the given status and no log message; HSDialogWebdav attaches the message
   * afterwards through hSetLogMessage.
   */
  public WResultatError(int pError) { 
    fError = pError; 
  }

  
  /**
   * Sets status and log message together, as the 501 defaults of HSDialogWebdav do.
   */
  public WResultatError(int pError, ILogMsg pMessage) {
    fError=pError;
    fLogMsg=pMessage;
  }

  /*------------------------------------------------------------------------------------------
   * METHODES DE IDialogResult
   *------------------------------------------------------------------------------------------*/
  
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    //On positionne les headers habituels
    ServletBase.setHeaderNoCache(pResponse);
    
    // On envoie l'erreur
    pResponse.sendError(fError, WebdavConstant.getStatusText(fError)); 
    // Only server errors are traced, and only when the trace point is enabled. A 403 is sent
    // without any log, while a 500 or 501 publishes a debug line and, if present, the stored log
    // message.
    if (fError >= 500 && sTrace.isEnabled()) {
      sTrace.publishDebug("Error Response : " + fError + " - " + WebdavConstant.getStatusText(fError));
      if (fLogMsg != null) LogMgr.publishMessage(fLogMsg);
    }
  }

  
  /*------------------------------------------------------------------------------------------
   * METHODES D'ACCES AUX DONNEES
   *------------------------------------------------------------------------------------------*/
  
  
  public ILogMsg hGetLogMessage() {
    return fLogMsg;
  }
  
  
  public int hGetError() {
    return fError;
  }
  
  
  /**
   * Changing the code after construction also changes whether sendDialogResult publishes the log
   * message, since that depends on the code being 500 or more.
   */
  public void hSetError(int pError) {
    fError=pError;
  }
  
  /**
   * @param pMessage La valeur pour {@link #fLogMsg}
   */
  public void hSetLogMessage(ILogMsg pMessage) {
    fLogMsg = pMessage;
  }
    
}
