/*
 * Turns a WebDAV request failure into an HTTP error reply. hExecute disables caching, sends the
 * stored status code with its WebDAV status text as the reason, and publishes the attached log
 * message. The status defaults to 500 and can be given by a constructor or by hSetError before
 * hExecute runs.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatError implements IHPageResultatServlet {
  /**
   * Shared trace switch; when it is active, hExecute also writes the code and its status text as a
   * debug line.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatError.class.getName(), "Trace les résultats en erreur d'une requête Webdav.");

  protected int fError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  protected IHLogMessage fLogMessage = null;
  
  public WResultatError(){}
  
  public WResultatError(int pError){
    this.fError = pError;
  }
  
  public WResultatError(int pError, IHLogMessage pMessage){
    this.fError = pError;
    this.fLogMessage = pMessage;
  }
  
  /**
   * sendError commits the response, so the no-cache headers must be set before it.
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    EServletModelXml.setHeaderNoCache(pResponse);
    pResponse.sendError(fError, HWebdavCodes.hGetStatusText(this.fError));
    HLogMgr.hPublishMessage(this.fLogMessage);
    if(sTrace.hIsActive()) {
      sTrace.hPublishDebug("Error Response : "+this.fError+" - "+HWebdavCodes.hGetStatusText(this.fError));
      if(this.fLogMessage != null) HLogMgr.hPublishMessage(this.fLogMessage);
    }
  }

  
  public IHLogMessage hGetLogMessage() { return this.fLogMessage; }
  public int hGetError() { return this.fError; }
  
  public void hSetError(int pError) { this.fError = pError; }
  public void hSetLogMessage(IHLogMessage pMessage) { this.fLogMessage = pMessage; }
}
