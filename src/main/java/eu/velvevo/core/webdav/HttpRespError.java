/*
 * Sends an error reply with a status code that defaults to 500. When XML log output is turned on
 * and a log message is present, the body is that message serialized as XML. Otherwise the
 * container's sendError produces the body. For status 500 and above, the error is also traced and
 * its log message published, but only when the trace point is enabled.
 */
package eu.velvevo.core.webdav;

import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRespError implements ISenderHttpResponse{
  public static TracePoint  sTrace = TraceMgr.register(HttpRespError.class.getName(), "Trace les résultats en erreur d'une requête Webdav.", true);

  protected int             fError = 500;

  protected ILogMsg     fLogMsg = null;
  /**
   * Defaults to false, so the XML body is sent only after setSendXmlLog(true).
   */
  protected boolean fSendXmlLog ;

  public HttpRespError() {

  }

  public HttpRespError(int pError) {
    fError = pError;
  }

  public HttpRespError(int pError, ILogMsg pMessage) {
    fError = pError;
    fLogMsg = pMessage;
  }
  
  public boolean isSendXmlLog() {
    return fSendXmlLog;
  }

  /**
   * Returns this so it can be chained after a constructor.
   */
  public HttpRespError setSendXmlLog(boolean pSendXmlLog) {
    fSendXmlLog = pSendXmlLog;
    return this;
  }
  
  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    if (fSendXmlLog && fLogMsg!=null) {
      pResponse.setStatus(fError);
      // No charset is given, so the JVM default charset encodes the XML.
      Writer vWriter = new OutputStreamWriter(pResponse.getOutputStream()); 
      try {
        fLogMsg.writeAsXmlFormat(new XmlWriterAppendable(vWriter), true);
      } catch (Exception e) {
        // Failures while writing the XML are logged and not rethrown; the status is already set by
        // then.
        LogMgr.publishException(e);
      } finally {
        vWriter.close();
      }
    } else {
      pResponse.sendError(fError, WebdavConstant.getStatusText(fError));
    }

    // A 404, for example, is never traced here; only server errors are.
    if (fError >= 500 && sTrace.isEnabled()) {
      sTrace.publishDebug("Error Response : "+fError+" - "+WebdavConstant.getStatusText(fError));
      if (fLogMsg != null) {
        LogMgr.publishMessage(fLogMsg);
      }
    }
  }

  public ILogMsg getLogMessage() {
    return fLogMsg;
  }

  public int getError() {
    return fError;
  }

  public void setError(int pError) {
    fError = pError;
  }

  public void setLogMessage(ILogMsg pMessage) {
    fLogMsg = pMessage;
  }
}
