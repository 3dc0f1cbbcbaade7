package com.velvevo.s.se;

import eu.velvevo.commons.log.LogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

public class XServletRequest implements ServletRequest {
  
  //Context where the request belongs to
  protected HServletContext fContext = null;
  
  //http information
  protected String fProtocol = null;
  protected String fScheme = null;
  protected String fServerName = null;
  protected String fContentType = null;
  
  //server information (port)
  protected int fServerPort = 80;
  
  //request parameters
  protected Map fParameters = null;
  
  //attributes map
  protected Map fAttributes = null;
  
  //inputStream of the request
  protected XServletInputStream fStream = null;
  
  //length of the request
  protected int fLength = -1;
  
  public String getProtocol() {
    return fProtocol;
  }

  public String getParameter(String pName) {
    if (fParameters==null) return null;
    // Each parameter value is a Vector of strings. Only the first element is returned here.
    Vector vVector = (Vector) fParameters.get(pName);
    if (vVector != null) return (String) vVector.elementAt(0);
    else return null;
  }

  public Enumeration getParameterNames() {
    // When no parameters were set, an empty enumeration is returned rather than null.
    if (fParameters==null) return Collections.enumeration(Collections.EMPTY_SET);
    return Collections.enumeration(fParameters.keySet());
  }

  public String[] getParameterValues(String pName) {
    if (fParameters==null) return null;
    Vector vVector = (Vector) fParameters.get(pName);
    if (vVector != null) {
      int vLen = vVector.size();
      String[] vValues = new String[vLen];
      for (int i=0; i<vLen; i++) {
        vValues[i] = (String) vVector.elementAt(i);
      }
      return vValues;
    }
    else return null;
  }

  public Map getParameterMap() {
    // When parameters exist, the Vectors are copied into String arrays, as the servlet API expects.
    if (fParameters==null) return Collections.EMPTY_MAP;
    Map vMap = new HashMap();
    for (Object vKey : fParameters.keySet()) vMap.put(vKey, getParameterValues((String) vKey));
    return vMap;
  }

  public Object getAttribute(String pKey) {
    if (fAttributes==null) return null;
    return fAttributes.get(pKey);
  }

  public Enumeration getAttributeNames() {
    if (fAttributes==null) return Collections.enumeration(Collections.EMPTY_SET);
    return Collections.enumeration(fAttributes.keySet());
  }

  public String getCharacterEncoding() {
    // UTF-8 is always reported, whatever setCharacterEncoding was given.
    return "UTF-8";
  }

  public void setCharacterEncoding(String pEncoding) throws UnsupportedEncodingException {
    // TODO: throw illegalargument si encoding != or different de utf8
  }

  public int getContentLength() {
    // This is -1 when the length is unknown.
    return fLength;
  }

  public String getContentType() {
    return fContentType;
  }

  public ServletInputStream getInputStream() throws IOException {
    // This returns null until the stream has been assigned from outside.
    return fStream;
  }

  public Locale getLocale() {
    // TODO: se baser header http accept-language dans la  requete http de base.
    return null;
  }

  public Enumeration getLocales() {
    // TODO: se baser header http accept-language dans la  requete http de base.
    return null;
  }

  public BufferedReader getReader() throws IOException {
    // TODO: wrap du input stream
    return null;
  }

  public String getRealPath(String pPath) {
    return null;
  }

  public String getRemoteAddr() {
    // TODO return via cctxSocket... mais ce n'est qu'une requete http
    return null;
  }

  public String getRemoteHost() {
    return null;
  }

  /**
   * A uri that matches no registered servlet yields null instead of a dispatcher.
   */
  public RequestDispatcher getRequestDispatcher(String pUri) {
    try {
      XRequestDispatcher vReqDisp = new XRequestDispatcher(pUri, fContext); 
      // The constructor leaves fServlet null when nothing matched.
      if (vReqDisp.fServlet==null) return null;
      else return vReqDisp;
    }
    catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  public String getScheme() {
    return fScheme;
  }

  public String getServerName() {
    return fServerName;
  }

  public int getServerPort() {
    return fServerPort;
  }

  public boolean isSecure() {
    return false;
  }

  public void removeAttribute(String pName) {
  }

  public void setAttribute(String pKey, Object pVal) {
    // The attribute map is created lazily on the first set.
    if (fAttributes==null) fAttributes = new HashMap();
    fAttributes.put(pKey, pVal);
  }
}
