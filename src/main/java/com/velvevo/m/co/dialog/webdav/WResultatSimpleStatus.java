/*
 * Sends a bare WebDAV response made of a status code plus no-cache and text/plain headers, with no
 * body. The code comes from the constructor or from hSetError.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import eu.velvevo.core.webdav.WebdavConstant;

public class WResultatSimpleStatus implements IHPageResultatServlet {
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatSimpleStatus.class.getName(), "Trace les résultats simples d'une requête Webdav.");
  
  /**
   * Defaults to 0, which hExecute passes unchanged to setStatus. An instance built with the no-arg
   * constructor therefore needs hSetError before it runs.
   */
  protected int fStatus = 0;
  
  public WResultatSimpleStatus(){
  }
  public WResultatSimpleStatus(int pStatus){
    fStatus = pStatus;
  }
  
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    pResponse.addHeader("Cache-Control", "no-cache" );
    pResponse.addHeader("Expires", "0" );
    pResponse.setStatus(fStatus);
    pResponse.addHeader("Content-Type", "text/plain" );
    // The status text lookup and string building happen only when tracing is active.
    if(sTrace.hIsActive()) sTrace.hPublishDebug("Simple response : "+fStatus+" - "+WebdavConstant.getStatusText(fStatus));
  }
  
  public int hGetStatus() {
    return fStatus;
  }
  public void hSetError(int pStatus) {
    fStatus = pStatus;
  }
}
