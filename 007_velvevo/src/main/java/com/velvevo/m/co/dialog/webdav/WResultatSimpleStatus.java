/*
 * Sends a bare WebDAV status reply: hExecute disables caching and sets the stored status with a
 * text/plain type and a zero content length, so no body follows.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatSimpleStatus implements IHPageResultatServlet {
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatSimpleStatus.class.getName(), "Trace les résultats simples d'une requête Webdav.");
  /**
   * Stays 0 unless it is given by the constructor or by hSetError, which sets this status whatever
   * its value.
   */
  protected int fStatus = 0;
  
  public WResultatSimpleStatus(){}

  public WResultatSimpleStatus(int pStatus){
    this.fStatus = pStatus;
  }

  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    EServletModelXml.setHeaderNoCache(pResponse);
    pResponse.setStatus(this.fStatus);
    pResponse.setContentType("text/plain");
    pResponse.setContentLength(0);
    // The trace line pairs the code with its WebDAV status text for debugging.
    if(sTrace.hIsActive()) sTrace.hPublishDebug("Simple response : "+fStatus+" - "+HWebdavCodes.hGetStatusText(this.fStatus));
  }
  
  public int hGetStatus() { return fStatus; }
  public void hSetError(int pStatus) { this.fStatus = pStatus; }

}
