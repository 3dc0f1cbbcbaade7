package eu.velvevo.core.execframe.httpservlet;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cadre d'exécution des dialogues d'un univers pour les servlets : déclaré par le tag
 * "executionFrame" de l'univers (cf. ExecFrameHttpServletLoader), il est retrouvé par les servlets
 * à partir du code de l'univers.
 */
public class ExecFrameHttpServlet implements IExecFrameHttpServlet {

  /** Cadres d'exécution déclarés, par code d'univers (le dernier déclaré remplace le précédent). */
  protected static final Map<String, IExecFrameHttpServlet> sExecFrames = new HashMap<String, IExecFrameHttpServlet>();

  protected IWUnivers fUniverse;

  protected IHttpRequestConnector fHttpRequestConnector = null;

  public ExecFrameHttpServlet(IWUnivers pUniverse) {
    fUniverse = pUniverse;
  }

  /**
   * Déclare le cadre d'exécution de son univers.
   */
  public static void register(IExecFrameHttpServlet pExecFrame) {
    // Every access to the shared HashMap takes the lock, because registrations and servlet lookups
    // can run on different threads.
    synchronized (sExecFrames) {
      sExecFrames.put(pExecFrame.getUniverse().getUniverseCode(), pExecFrame);
    }
  }

  /**
   * @return le cadre d'exécution déclaré pour cet univers, ou null.
   */
  public static IExecFrameHttpServlet getExecFrame(String pUniverseCode) {
    synchronized (sExecFrames) {
      return sExecFrames.get(pUniverseCode);
    }
  }

  @Override
  public IWUnivers getUniverse() {
    return fUniverse;
  }

  @Override
  public IHttpRequestConnector getHttpRequestConnector() {
    return fHttpRequestConnector;
  }

  public void setHttpRequestConnector(IHttpRequestConnector pConnector) {
    fHttpRequestConnector = pConnector;
  }

  /**
   * Un message de type Warning (ex : service ou contexte inconnu) répond 404, les autres 500. Le
   * message est publié dans le log (sauf Halt) et envoyé au format XML, sans la pile d'appels.
   */
  @Override
  public void handleError(ILogMsg pMsg, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // Logged before the commit check, so an error raised after the response has started is still
    // recorded. Halt messages are never logged.
    if (pMsg != null && pMsg.getMsgType() != ILogMsg.LogType.Halt) LogMgr.publishMessage(pMsg);
    // Once the response is committed, its status and body can no longer be replaced.
    if (pResponse.isCommitted()) return;
    // Drops headers and body already buffered by the failed dialog.
    pResponse.reset();
    pResponse.addHeader("Cache-Control", "no-store, no-cache");
    pResponse.setStatus(pMsg != null && pMsg.getMsgType() == ILogMsg.LogType.Warning ? HttpServletResponse.SC_NOT_FOUND
        : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    // A null message gets a 500 with an empty body.
    if (pMsg != null) {
      pResponse.setContentType("text/xml; charset=UTF-8");
      // Closing flushes the UTF-8 writer into the response; it runs in finally so a failure while
      // writing still releases it.
      IXmlWriter vXmlWriter = new XmlWriterAppendable(new OutputStreamWriter(pResponse.getOutputStream(), "UTF-8"));
      try {
        vXmlWriter.writeHeaderXml("UTF-8");
        xWriteMsg(pMsg, vXmlWriter);
      } finally {
        vXmlWriter.close();
      }
    }
  }

  /**
   * Ecrit la pile de messages sans les détails (piles d'appels Java) : ils restent dans le log.
   */
  protected void xWriteMsg(ILogMsg pMsg, IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("message");
    pWriter.writeAttribute("type", pMsg.getMsgType().name());
    if (pMsg.getDescription() != null) pWriter.writeAttribute("desc", xFormat(pMsg));
    // Each parent message is nested inside its child, one level deeper. A message with one parent
    // gives <message ...><message .../></message>.
    if (pMsg.getParentMsg() != null) {
      pWriter.writeEndOpenTag();
      xWriteMsg(pMsg.getParentMsg(), pWriter);
      pWriter.writeCloseTag("message");
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  protected String xFormat(ILogMsg pMsg) {
    Object[] vVars = pMsg.getVariables();
    // Without variables the description is sent unformatted, so any '%' in it stays as written.
    if (vVars == null) return pMsg.getDescription();
    try {
      return String.format(pMsg.getDescription(), vVars);
    } catch (Exception e) {
      return pMsg.getDescription();
    }
  }
}
