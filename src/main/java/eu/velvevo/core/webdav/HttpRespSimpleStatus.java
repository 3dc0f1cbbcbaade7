package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a bare status with no body, for WebDAV answers that carry only a code.
 */
public class HttpRespSimpleStatus implements ISenderHttpResponse {
  /**
   * Le Trace Point des résultats Simples.
   */
  public static TracePoint sTrace = TraceMgr.register(HttpRespSimpleStatus.class.getName(), "Trace les résultats simples d'une requête Webdav.");

  /**
   * Le code statut à retourner
   */
  protected int fStatus = 0;

  /**
   * Le constructeur par défaut
   */
  public HttpRespSimpleStatus() {
    super();
  }

  /**
   * Le constructeur caractérisant le statut d'un résultat simple.
   */
  public HttpRespSimpleStatus(int pStatus) {
    super();
    fStatus = pStatus;
  }

  /**
   * 定义响应结果
   */
  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    pResponse.setStatus(fStatus);
    pResponse.setContentType("text/plain");
    // An explicit zero length gives an empty body even when the content type is set.
    pResponse.setContentLength(0);

    if (sTrace.isEnabled()) {
      sTrace.publishDebug("Simple response : " + fStatus + " - " + WebdavConstant.getStatusText(fStatus));
    }
  }

  /**
   *
   * @return le statut
   */
  public int getRespStatus() {
    return fStatus;
  }

  /**
   * Positionne le statut du résultat simple
   */
  public void setError(int pStatus) {
    fStatus = pStatus;
  }

}
