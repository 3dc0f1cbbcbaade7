/*
 * Sends a failed WebDAV request as a plain HTTP error with caching disabled. The status is the
 * code chosen at construction (500 by default), and its text comes from HWebdavCodes. The stored
 * log message is published when the page executes, and when the class trace is active the status
 * is also written to the trace.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retour d'une page en erreur
 */
public class WResultatError implements IHPageResultatServlet
{
   public static HTrace sTrace = HTraceMgr.hRegister
   ( WResultatError.class.getName(), "Trace les résultats en erreur d'une requête Webdav.");
   
   /**
    * Defaults to 500, so an instance built without a code reports a server error.
    */
   protected int fError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
   protected IHLogMessage fLogMessage = null;

   public WResultatError()
   {
   }

   public WResultatError(int pError)
   {
      super();
      fError = pError;
   }

   public WResultatError(int pError, IHLogMessage pMessage)
   {
      super();
      fError = pError;
      fLogMessage = pMessage;
   }

   public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception
   {
      // Headers are added before sendError, because sendError commits the response.
      pResponse.addHeader("Cache-Control", "no-cache");
      pResponse.addHeader("Expires", "0");
      pResponse.addHeader("Content-Type", "text/plain");
      pResponse.sendError(fError, HWebdavCodes.hGetStatusText(fError));
      HLogMgr.hPublishMessage(fLogMessage);

      if (sTrace.hIsActive())
      {
         sTrace.hPublishDebug("Error Response : " + fError + " - " + HWebdavCodes.hGetStatusText(fError));
         if (fLogMessage != null)
            HLogMgr.hPublishMessage(fLogMessage);
      }
   }

   public IHLogMessage hGetLogMessage()
   {
      return fLogMessage;
   }

   public int hGetError()
   {
      return fError;
   }

   public void hSetError(int pError)
   {
      fError = pError;
   }

   public void hSetLogMessage(IHLogMessage pMessage)
   {
      fLogMessage = pMessage;
   }

}
