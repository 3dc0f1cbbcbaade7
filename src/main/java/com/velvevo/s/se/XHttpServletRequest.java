/*
 * Builds an HttpServletRequest by parsing an HTTP/1.x request head from an XServletInputStream at
 * construction: the request line gives the method, the path, a query string whose pairs are
 * decoded into fParameters, and the protocol. Header lines up to the blank line then fill a
 * case-insensitive header map and set the content length, content type, server name and port. For
 * a url-encoded POST whose path does not match the static exclusion pattern, the body is read and
 * its pairs are added to the same parameter lists; other bodies stay in the stream. Sessions,
 * cookies, users, multipart and upgrade are not handled: those methods return null or false, or
 * throw.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;
import javax.servlet.http.HttpSession;

/**
 * Cette classe represente une fausse requete HTTP.
 */

public class XHttpServletRequest extends XServletRequest implements HttpServletRequest {

  /**
   * Shared by every request; when null, every url-encoded POST body is parsed, otherwise a path
   * matching the whole pattern keeps its body unparsed.
   */
  public static Pattern sExcludeParsePOST_Uri = null;

  /**
   * Applies to all later requests; an invalid pattern makes Pattern.compile throw, and the
   * previous value stays in place.
   */
  public static void setExcludeParsePOST_Uri(String pPattern) {
    sExcludeParsePOST_Uri = Pattern.compile(pPattern);
  }

  /**
   * Charset for percent-decoding query and form parameters, distinct from getCharacterEncoding(),
   * which decodes the request line and headers.
   */
  protected String fQSEncoding = "utf-8";
  protected String fMethod = null;
  protected String fUri = null;
  protected String fQuery = null;
  /**
   * Names compare case-insensitively, so getHeader("content-type") finds "Content-Type"; each name
   * keeps its values in arrival order.
   */
  protected TreeMap<String, Vector<String>> fHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  protected String fServletPath = null;
  protected Socket fSocket = null;

  /**
   * The whole head is parsed here, so a malformed request makes the constructor throw; fScheme is
   * set first because an absolute URI may overwrite it.
   */
  public XHttpServletRequest(XServletInputStream pInputStream, HServletEngine pSe, Socket pSocket) throws Exception {
    super();
    fScheme = "http";
    fSocket = pSocket;
    xInitFromStream(pInputStream, pSe);
  }

  public String getMethod() {
    return fMethod;
  }

  public String getRequestURI() {
    return fUri;
  }

  public String getQueryString() {
    return fQuery;
  }

  /**
   * Only the first value of a repeated header is returned.
   */
  public String getHeader(String h) {
    Vector v;
    if ((v = fHeaders.get(h)) != null) {
      return (String) v.elementAt(0);
    }
    return null;
  }

  /**
   * -1 covers both a missing header and one that is not a decimal int.
   */
  public int getIntHeader(String h) {
    String v = getHeader(h);
    if (v == null)
      return -1;
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * A missing header gives null, not an empty enumeration.
   */
  public Enumeration getHeaders(String h) {
    Vector v;
    if ((v = fHeaders.get(h)) != null)
      return v.elements();
    return null;
  }

  public Enumeration getHeaderNames() {
    return Collections.enumeration(fHeaders.keySet());
  }

  public String getAuthType() {
    return null;
  }

  public String getContextPath() {
    return fContext != null ? fContext.fContextPath : null;
  }

  public Cookie[] getCookies() {
    return null;
  }

  public long getDateHeader(String pName) {
    return 0;
  }

  public String getPathInfo() {
    return null;
  }

  public String getPathTranslated() {
    return null;
  }

  public String getRemoteUser() {
    return null;
  }

  public String getRemoteAddr() {
    return fSocket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    return fSocket.getInetAddress().getHostName();
  }

  public String getRequestedSessionId() {
    return null;
  }

  public StringBuffer getRequestURL() {
    StringBuffer vResult = new StringBuffer();
    String vScheme = getScheme();
    int vPort = getServerPort();

    vResult.append(vScheme);
    vResult.append("://");
    vResult.append(getServerName());
    if ((vScheme.equals("http") && (vPort != 80)) || (vScheme.equals("https") && (vPort != 443))) {
      vResult.append(':');
      vResult.append(vPort);
    }
    vResult.append(getRequestURI());
    return vResult;
  }

  public String getServletPath() {
    return fServletPath;
  }

  public HttpSession getSession() {
    return null;
  }

  public HttpSession getSession(boolean pCreate) {
    return null;
  }

  public Principal getUserPrincipal() {
    return null;
  }

  public boolean isRequestedSessionIdFromCookie() {
    return false;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  public boolean isRequestedSessionIdValid() {
    return false;
  }

  public boolean isUserInRole(String pRole) {
    return false;
  }

  // Servlet 3.1 : ce moteur n'a ni sessions, ni authentification, ni multipart, ni upgrade.

  public String changeSessionId() {
    throw new IllegalStateException("No session in this servlet engine.");
  }

  public boolean authenticate(HttpServletResponse pResponse) throws IOException, ServletException {
    return false;
  }

  public void login(String pUser, String pPassword) throws ServletException {
    throw new ServletException("Login is not supported by this servlet engine.");
  }

  public void logout() throws ServletException {
  }

  public Collection<Part> getParts() throws IOException, ServletException {
    throw new ServletException("Multipart requests are not supported by this servlet engine.");
  }

  public Part getPart(String pName) throws IOException, ServletException {
    throw new ServletException("Multipart requests are not supported by this servlet engine.");
  }

  public <T extends HttpUpgradeHandler> T upgrade(Class<T> pHandlerClass) throws IOException, ServletException {
    throw new ServletException("Protocol upgrade is not supported by this servlet engine.");
  }

  /**
   * vEncoding is read before any header is parsed, so the request line and headers use the
   * encoding in effect at construction; the pooled buffer is handed back with
   * PoolBuffers.freeBytes at the end.
   */
  protected void xInitFromStream(XServletInputStream pStream, HServletEngine pSe) throws Exception {
    String vEncoding = getCharacterEncoding();

    fStream = pStream;
    byte[] vBuf = PoolBuffers.popBytes4096();
    // A first read of 0 is retried up to 25 times with a yield between tries; a negative count
    // means the stream ended and a count still at 0 means an empty stream, both reported as
    // IOException.
    int vNbChars = fStream.readLine(vBuf, 0, vBuf.length);
    if (vNbChars <= 0) {
    	int vTries = 0;
    	while (vNbChars == 0 && vTries < 25) {
    		vTries++;
        Thread.yield();
    		vNbChars = fStream.readLine(vBuf, 0, vBuf.length);
    	}
		  if (vNbChars < 0) {
        throw new IOException("Http request terminated prematurely");
      } else if (vNbChars == 0) {
        throw new IOException("Invalid http request : zero length stream");
		  }
    }
    // A count equal to the buffer size means the line may go on, so the buffer doubles and the
    // rest is read in after what is already there, e.g. 4096 full bytes lead to an 8192-byte
    // buffer and up to 4096 more.
    while (vNbChars == vBuf.length) {
      byte[] vNewBuf = new byte[2 * vBuf.length];
      System.arraycopy(vBuf, 0, vNewBuf, 0, vBuf.length);
      vBuf = vNewBuf;
      vNbChars += fStream.readLine(vBuf, vNbChars, vBuf.length - vNbChars);
    }
    int vBeginWord = 0;
    // Words end at a space, CR or LF; the method is upper-cased, so "get" is stored as "GET".
    int vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
    if (vEndNextWord == vBeginWord) { throw new IOException("Request has no method"); }
    fMethod = (new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding)).toUpperCase();
    // Skips exactly one separator; two spaces in a row leave an empty URI word, and the request is
    // rejected.
    vBeginWord = vEndNextWord + 1;
    vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
    if (vEndNextWord <= vBeginWord) { throw new IOException("Request has no URI"); }

    fUri = new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding);
    int vIdxScheme = fUri.startsWith("/") ? -1 : fUri.indexOf("://");
    int vIdxFirstQs = fUri.indexOf('?');
    if (vIdxScheme > 0 && (vIdxFirstQs == -1 || vIdxScheme < vIdxFirstQs)) {
      fScheme = fUri.substring(0, vIdxScheme);
      int vIdxPath = vIdxScheme + 3;
      while (vIdxPath < fUri.length() && fUri.charAt(vIdxPath) != '/' && fUri.charAt(vIdxPath) != '?') vIdxPath++;
      fUri = fUri.substring(vIdxPath);
      if (!fUri.startsWith("/")) fUri = "/" + fUri;
    }
    // Query pairs split on '&' and then on the first '='; empty tokens are skipped, a key without
    // '=' gets "", and repeated keys collect in order, e.g. "a=1&a=2&b" gives a=[1,2], b=[""].
    int vIdxQs = fUri.indexOf('?');
    if (vIdxQs != -1) {
      fQuery = fUri.substring(vIdxQs + 1);
      fUri = fUri.substring(0, vIdxQs);

      String vKey;
      String vVal;
      StringTokenizer st2 = new StringTokenizer(fQuery, "&");
      while (st2.hasMoreTokens()) {
        String token = st2.nextToken();
        int i2 = token.indexOf('=');
        if (i2 != -1) {
          vKey = HUrl.decodeURI(token, 0, i2, fQSEncoding);
          vVal = HUrl.decodeURI(token, i2 + 1, token.length(), fQSEncoding);
        } else {
          vKey = HUrl.decodeURI(token, fQSEncoding);
          vVal = "";
        }
        Vector vec;
        if (fParameters == null)
          fParameters = new HashMap<>();
        if ((vec = (Vector) fParameters.get(vKey)) == null) {
          vec = new Vector<>(1);
          fParameters.put(vKey, vec);
        }
        vec.add(vVal);
      }

    } else {
      fQuery = null;
    }
    // vEndNextWord still points at the end of the URI word here; a missing protocol word defaults
    // to HTTP/1.0.
    vBeginWord = vEndNextWord + 1;
    vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
    if (vEndNextWord <= vBeginWord)
      fProtocol = "HTTP/1.0";
    else
      fProtocol = new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding);

    // Reads header lines until the stream ends or a line is exactly CR LF; a line without ':' is
    // skipped and the loop goes on.
    do {
      vNbChars = fStream.readLine(vBuf, 0, vBuf.length);
      while (vNbChars == vBuf.length) {
        byte[] vNewBuf = new byte[2 * vBuf.length];
        System.arraycopy(vBuf, 0, vNewBuf, 0, vBuf.length);
        PoolBuffers.freeBytes(vBuf);
        vBuf = vNewBuf;
        vNbChars += fStream.readLine(vBuf, vNbChars, vBuf.length - vNbChars);
      }
      if (vNbChars <= 0)
        break;

      if (!((vNbChars == 2) && (vBuf[0] == 13 && vBuf[1] == 10))) {
        int i = 0;
        while ((i < vNbChars) && (vBuf[i] != ':'))
          i++;
        if (i < vNbChars) {
          // The name is everything before the first ':' and the value is the trimmed rest, so
          // "Host: h:8080" gives name "Host" and value "h:8080".
          String vKey = new String(vBuf, 0, i, vEncoding);
          String vVal = "";
          int vLen = vNbChars - i - 1;
          if (vLen > 0)
            vVal = new String(vBuf, i + 1, vLen, vEncoding).trim();
          Vector vVec = (Vector) fHeaders.get(vKey);
          if (vVec == null) {
            vVec = new Vector();
            fHeaders.put(vKey, vVec);
          }
          vVec.add(vVal);

          // A non-numeric content-length aborts the request with a ServletException; a repeated
          // header overwrites the earlier length.
          if (vKey.equalsIgnoreCase("content-length")) {
            try {
              fLength = Integer.parseInt(vVal);
            } catch (Exception e) {
              throw new ServletException("La valeur du header http 'content-length' n'est pas conforme : " + vVal);
            }
          } else if (vKey.equalsIgnoreCase("content-type")) {
            fContentType = vVal;
          } else if (vKey.equalsIgnoreCase("host")) {
            // A port that is not a number is ignored, leaving fServerPort as it was, while
            // fServerName is still set.
            int vIdx = vVal.indexOf(':');
            if (vIdx < 0) {
              fServerName = vVal;
            } else {
              fServerName = vVal.substring(0, vIdx).trim();
              try {
                fServerPort = Integer.parseInt(vVal.substring(vIdx + 1).trim());
              } catch (Exception e) {
                // C'est la plante ... mais on attend pas de servlet censee
              }
            }
          }
        }
      } else
        break;
    } while (true);

    // The stream is given the declared body length, or 0 when there is none.
    int vLen = getContentLength();
    if (vLen > 0) {
      fStream.xSetLength(vLen);
      // Only a POST with a url-encoded content type and a non-excluded path has its body read
      // here; otherwise the body stays in the stream for the servlet.
      if ((fMethod.equals("POST")) && (fContentType != null) && (fContentType.startsWith("application/x-www-form-urlencoded")) && isParsePostAllowed()) {
        int vRead = 0;
        int vNewRead;
        while (vRead < vLen) {
          // The buffer doubles but never past vLen, and each read asks only for bytes still owed,
          // so nothing past the body is consumed; e.g. vLen 10000 grows 4096, 8192, 10000.
          if (vRead == vBuf.length) {
            byte[] vNewBuf = new byte[(int) Math.min((long) vLen, 2L * vBuf.length)];
            System.arraycopy(vBuf, 0, vNewBuf, 0, vRead);
            PoolBuffers.freeBytes(vBuf);
            vBuf = vNewBuf;
          }
          vNewRead = fStream.read(vBuf, vRead, Math.min(vLen, vBuf.length) - vRead);
          // End of stream before vLen bytes fails, reporting the bytes read against the bytes
          // declared.
          if (vNewRead == -1)
            throw new IOException("Http request stream too short : " + vRead + "/" + vLen + " bytes declared in header.");
          vRead = vRead + vNewRead;
          if (vRead < vLen)
            Thread.yield();
        }
        // The bytes become a String in the platform default charset before percent-decoding with
        // fQSEncoding; body pairs are appended after any query pairs under the same key.
        String vQ = new String(vBuf, 0, vLen);
        String vKey;
        String vVal;
        StringTokenizer vSt = new StringTokenizer(vQ, "&");
        while (vSt.hasMoreTokens()) {
          String token = vSt.nextToken();
          int i2 = token.indexOf('=');
          if (i2 != -1) {
            vKey = HUrl.decodeURI(token, 0, i2, fQSEncoding);
            vVal = HUrl.decodeURI(token, i2 + 1, token.length(), fQSEncoding);
          } else {
            vKey = HUrl.decodeURI(token, fQSEncoding);
            vVal = "";
          }
          Vector vec;
          if (fParameters == null)
            fParameters = new HashMap<>();
          if ((vec = (Vector) fParameters.get(vKey)) == null) {
            vec = new Vector<>(1);
            fParameters.put(vKey, vec);
          }
          vec.add(vVal);
        }
      }

    } else
      fStream.xSetLength(0);
    PoolBuffers.freeBytes(vBuf);
  }

  /**
   * The pattern must match the whole path, which at this point no longer holds the query string.
   */
  protected boolean isParsePostAllowed() {
    if (sExcludeParsePOST_Uri == null) return true;
    return !sExcludeParsePOST_Uri.matcher(fUri).matches();
  }

  /**
   * Returns the index of the first space, CR or LF at or after pStart, or pEndBuf if there is
   * none; a result equal to pStart means an empty word.
   */
  protected int xGetEndNextWord(byte[] pBuf, int pStart, int pEndBuf) {
    int i = pStart;
    while (i < pEndBuf) {
      byte vByte = pBuf[i];
      if ((vByte == 32) || (vByte == 10) || (vByte == 13))
        break;
      i++;
    }
    return i;
  }
}
