/*
 * Writes the HTTP response to a successful WebDAV LOCK or lock refresh: the status, no-cache
 * headers, a Lock-Token header for a new lock, and an XML lockdiscovery body describing the lock.
 * The constructor captures the lock, its root URL and the refresh flag. sendDialogResult then
 * builds the XML in memory, encodes it as UTF-8 and writes it with an exact Content-Length.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse d'un LOCK réussi : en-tête Lock-Token (sauf rafraîchissement) et propriété lockdiscovery du verrou.
 */
public class HttpRespLock implements ISenderHttpResponse {

  /**
   * Lock whose token, depth, owner and timeout are reported in the body.
   */
  protected WebdavLocks.Lock fLock;

  /**
   * URL written, escaped, into the lockroot element.
   */
  protected String fLockRootUrl;

  protected int fStatus;

  /**
   * True when an existing lock was renewed; the Lock-Token header is then left out.
   */
  protected boolean fRefresh;

  public HttpRespLock(WebdavLocks.Lock pLock, String pLockRootUrl, int pStatus, boolean pRefresh) {
    fLock = pLock;
    fLockRootUrl = pLockRootUrl;
    fStatus = pStatus;
    fRefresh = pRefresh;
  }

  /**
   * '&' is replaced first so the ampersands added by the later replacements are not escaped twice,
   * e.g. "a<b" gives "a&lt;b" and not "a&amp;lt;b".
   */
  protected static String xEscape(String pText) {
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    pResponse.setStatus(fStatus);
    if (!fRefresh) pResponse.setHeader("Lock-Token", "<" + fLock.fToken + ">");
    StringBuilder vXml = new StringBuilder(512);
    vXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><prop xmlns=\"DAV:\"><lockdiscovery><activelock>");
    vXml.append("<locktype><write/></locktype><lockscope><exclusive/></lockscope>");
    // A deep lock is reported as "infinity", any other as "0".
    vXml.append("<depth>").append(fLock.fDeep ? "infinity" : "0").append("</depth>");
    if (fLock.fOwner != null) vXml.append("<owner>").append(xEscape(fLock.fOwner)).append("</owner>");
    // The timeout is stated in seconds, e.g. 3600 gives "Second-3600".
    vXml.append("<timeout>Second-").append(fLock.fTimeoutSec).append("</timeout>");
    vXml.append("<locktoken><href>").append(fLock.fToken).append("</href></locktoken>");
    vXml.append("<lockroot><href>").append(xEscape(fLockRootUrl)).append("</href></lockroot>");
    vXml.append("</activelock></lockdiscovery></prop>");
    // The length is taken from the encoded bytes, not the characters, so non-ASCII owner or URL
    // text is counted correctly.
    byte[] vBytes = vXml.toString().getBytes(StandardCharsets.UTF_8);
    pResponse.setContentType("application/xml; charset=utf-8");
    pResponse.setContentLength(vBytes.length);
    pResponse.getOutputStream().write(vBytes);
  }
}
