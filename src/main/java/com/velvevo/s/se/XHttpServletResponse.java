/*
 * Implements an HTTP/1.1 response over a raw output stream. The status and headers stay in memory
 * until the first body byte is written or the stream is flushed or closed. At that point
 * ensureCommitted writes the status line and every header, and the body follows. Header values
 * live in one map, either as a single String or, after a repeated addHeader, as an ArrayList of
 * Strings, and the methods that read the map handle both shapes. sendError and sendRedirect drop
 * all stored headers and write a small HTML body; the first write commits the response.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class XHttpServletResponse extends XServletResponse implements HttpServletResponse {
  
  /**
   * Bytes of the status line prefix, trailing space included; the status code is written directly
   * after them.
   */
  protected static byte[] sHttp11Header = { (byte) 'H', (byte) 'T', (byte) 'T', (byte) 'P', (byte) '/', (byte) '1', (byte) '.', (byte) '1', (byte) ' ' };
  
  protected final static String HEADER_SETCOOKIE = "Set-Cookie";
  protected XHttpServletRequest fReq;
  protected int fStatus = SC_OK;

  /**
   * Maps each header name to a String while it has one value, and to an ArrayList<String> once
   * addHeader has given it a second value. Names are compared case-sensitively, as HashMap keys.
   */
  protected HashMap<String, Object> fHeaders = new HashMap<String, Object>();
  
  public XHttpServletResponse(XHttpServletRequest pReq, XServletOutputStream pSOS) {
    super(pSOS);
    fReq = pReq;
  }

  @Override
  public boolean containsHeader(String pH) {
    // Stored values are never null, so a null lookup means the header was never set.
    return fHeaders.get(pH) != null;
  }

  @Override
  public void addHeader(String pHeader, String pValue) {
    // Example: addHeader("X","a") stores "a"; addHeader("X","b") replaces it with the list [a, b];
    // a third call appends to that list.
    Object vPrevVal = fHeaders.get(pHeader);
    if (vPrevVal == null) {
      fHeaders.put(pHeader, pValue);
    } else if (vPrevVal.getClass() == String.class) {
      ArrayList<String> vList = new ArrayList<String>(3);
      vList.add((String) vPrevVal);
      vList.add(pValue);
      fHeaders.put(pHeader, vList);
    } else {
      ((List<String>)vPrevVal).add(pValue);
    }
  }

  @Override
  public void setHeader(String pHeader, String pValue) {
    // Replaces any earlier value, a list included, with the single string.
    fHeaders.put(pHeader, pValue);
  }

  @Override
  public void addIntHeader(String pHeader, int pValue) {
    addHeader(pHeader, Integer.toString(pValue));
  }

  @Override
  public void setIntHeader(String pHeader, int pValue) {
    setHeader(pHeader, Integer.toString(pValue));
  }

  public void setLongHeader(String pHeader, long pValue) {
    setHeader(pHeader, Long.toString(pValue));
  }

  @Override
  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }
  
  @Override
  public void sendError(int pStatus) throws IOException {
    // Once the status line and headers are written they cannot change, so an error page is refused
    // after commit.
    if (isCommitted()) throw new IllegalStateException();
    setStatus(pStatus);
    // Headers set before the error, cookies included, are discarded.
    fHeaders.clear();
    setContentType("text/html");
    // The first println commits the response, so the status line and the lone Content-Type header
    // go out before the body.
    ServletOutputStream pOut = getOutputStream();
    pOut.println("<H1>Error " + pStatus + "</H1>");
    pOut.close();
  }

  @Override
  public void sendError(int pError, String pMessage) throws IOException {
    if (isCommitted()) throw new IllegalStateException();
    setStatus(pError, pMessage);
    fHeaders.clear();
    setContentType("text/html");
    ServletOutputStream vOut = getOutputStream();
    vOut.println("<H1>Error " + pError + "</H1>");
    // The message passes through HEncodingXml.getTextValue before output; a null message reaches
    // the overridden print, which writes the text "null".
    vOut.println(pMessage != null ? HEncodingXml.getTextValue(pMessage) : pMessage);
  }

  @Override
  public void sendRedirect(String pUrl) throws IOException {
    if (isCommitted()) throw new IllegalStateException();
    setStatus(SC_MOVED_TEMPORARILY);
    fHeaders.clear();
    if (pUrl.indexOf("://") <=0) {
      if (pUrl.startsWith("/")) {
        pUrl = fReq.getScheme()+"://"+fReq.getHeader("Host")+pUrl;
      } else {
        // A relative path is appended after the directory of the request URI, e.g. URI "/app/a"
        // and "b" give "/app/b".
        String vUri = fReq.getRequestURI();
        pUrl = fReq.getScheme()+"://"+fReq.getHeader("Host")+vUri.substring(0, vUri.lastIndexOf('/') + 1)+pUrl;
      }
    }
    // Set after the headers are cleared above and before the writer writes, because the first
    // write commits the headers.
    setHeader("Location", pUrl);
    setContentType("text/html");
    // The writer's charset comes from getCharacterEncoding, which finds no charset in "text/html"
    // and falls back to UTF-8.
    PrintWriter vOut = getWriter();
    vOut.append("<html><body><p>Please go to <a href=\"");
    // The URL is escaped once as an attribute value and once as element text, so it fits each
    // position in the markup.
    HEncodingXml.hWriteAttributHtmlValue(vOut, pUrl);
    vOut.append("\">");
    HEncodingXml.hWriteTextHtmlValue(vOut, pUrl);
    vOut.append("</a></body></html>");
    // Closing the writer flushes it into the servlet output stream and closes that stream, which
    // commits the response.
    vOut.close();
  }

  public String encodeURL(String url) {
    return url;
  }

  public String encodeRedirectURL(String url) {
    return url;
  }

  @Override
  public void setContentType(String type) {
    setHeader("Content-Type", type);
  }
  
  @Override
  public String getCharacterEncoding() {
    // Example: "text/html; charset=ISO-8859-1" gives the charset that MimeMgr extracts;
    // "text/html" has none, so the base class's UTF-8 is used.
    String vContenType = (String) fHeaders.get("Content-Type");
    if (vContenType != null) {
      String vEnc = MimeMgr.extractCharsetFromContentType(vContenType);
      if (vEnc != null) return vEnc;
    }
    return super.getCharacterEncoding();
  }
  
  @Override
  public void setContentLength(int pLength) {
    setIntHeader("Content-Length", pLength);
  }
  
  @Override
  protected void ensureCommitted() throws IOException {
    if (! isCommitted()) {
      // The flag is set first because every write below comes back through this method; with
      // isCommitted already true, those calls return at once instead of recursing.
      super.ensureCommitted();
      // Closing the request stream reads off any unread body bytes before the response goes out.
      fReq.fStream.close();
      fServletOuputStream.write(sHttp11Header);
      // Example: status 404 gives the line "HTTP/1.1 404 " ended by the CRLF that println writes;
      // 200 is written digit by digit.
      switch (fStatus) {
        case 200:
          fServletOuputStream.write('2');
          fServletOuputStream.write('0');
          fServletOuputStream.write('0');
          break;
        default:
          fServletOuputStream.print(fStatus);
      }
      fServletOuputStream.write(' ');
      fServletOuputStream.println();
      Iterator<Map.Entry<String, Object>> vIt = fHeaders.entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<String, Object> vEntry = vIt.next();
        Object vVal = vEntry.getValue();
        // A list value produces one "Name: value" line per element, in list order, so each
        // repeated header such as Set-Cookie gets its own line.
        if (vVal.getClass() == String.class) {
          fServletOuputStream.print(vEntry.getKey());
          fServletOuputStream.write(':');
          fServletOuputStream.write(' ');
          fServletOuputStream.println((String) vVal);
        } else {
          ArrayList<String> vList = (ArrayList<String>) vVal;
          for(int i=0; i<vList.size(); i++) {
            fServletOuputStream.print(vEntry.getKey());
            fServletOuputStream.write(':');
            fServletOuputStream.write(' ');
            fServletOuputStream.println(vList.get(i));
          }
        }
      }
      // The empty line ends the header block; anything written afterwards is body.
      fServletOuputStream.println();
    }
  }
  
  @Override
  public void addCookie(Cookie pCookie) {
    // Only version 0 cookies are accepted; this check sits outside the try, so its exception is
    // thrown unwrapped.
    if (pCookie.getVersion() != 0) throw new ScException("Cookie version !=0 not implemented");
    try {
      StringBuilder vSb = new StringBuilder(128);
      vSb.append(pCookie.getName());
      vSb.append('=');
      // encode value
      String vValue = pCookie.getValue();
      for (int i=0; i<vValue.length(); i++) {
        char vC = vValue.charAt(i);
        // These six characters become '%' plus two hex digits of the character's low byte, e.g. "a
        // b" is sent as "a%20b". Every other character is copied as is.
        if (vC == '%' 
          || vC == '"'
          || vC == '\'' 
          || vC == ';'
          || vC == ','
          || vC == ' ') {
          vSb.append('%');
          HexaUtils.encodeHexa2Chars(0xFF & vC, vSb);
        } else {
          vSb.append(vC);
        }
      }
      // Add path
      String vPath = pCookie.getPath();
      if (vPath != null && vPath.length() > 0) {
        vSb.append(";Path=");
        vSb.append(vPath);
      }
      // Add domain
      String vDomain = pCookie.getDomain();
      if (vDomain != null && vDomain.length() > 0) {
        vSb.append(";Domain=");
        vSb.append(vDomain.toLowerCase());
      }
      // Max age is not supported
      long vMaxAge = pCookie.getMaxAge();
      // Only a negative max age, the Cookie default, passes; zero or more throws, and like every
      // failure inside the try it is rethrown through TunneledException.wrap.
      if (vMaxAge >= 0) {
        throw new ScException("Setting Cookie Max-Age not implemented");
      }
      // Add Secure
      if (pCookie.getSecure()) {
        vSb.append(";Secure");
      }
      // Comment ignored...
      addHeader(HEADER_SETCOOKIE, vSb.toString());
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void addDateHeader(String pName, long pDate) {
  }

  @Override
  public String encodeRedirectUrl(String pUrl) {
    return pUrl;
  }

  @Override
  public String encodeUrl(String pUrl) {
    return pUrl;
  }

  @Override
  public void setDateHeader(String pName, long pDate) {
  }
  
  @Override
  public void setStatus(int pStatus, String pMessage) {
    fStatus = pStatus;
  }
  
  @Override
  public String getContentType() {
    return (String) fHeaders.get("Content-Type");
  }
  
  @Override
  public void setContentLengthLong(long pLength) {
    setLongHeader("Content-Length", pLength);
  }
  
  @Override
  public String getHeader(String pKey) {
    Object vVal = fHeaders.get(pKey);
    if (vVal == null) return null;
    if (vVal.getClass() == String.class) return (String) vVal;
    // For a repeated header the first value added is returned.
    return ((List<String>)vVal).get(0);
  }

  @Override
  public Collection<String> getHeaderNames() {
    // Returns the map's live key view, not a copy.
    return fHeaders.keySet();
  }

  @Override
  public Collection<String> getHeaders(String pName) {
    return null;
  }

  @Override
  public int getStatus() {
    return fStatus;
  }

}
