/*
 * Generic servlet request whose values come from protected fields: protocol, scheme, server name
 * and port, content type, body length and body stream. Parameters are held as a map from name to a
 * Vector of String values. Attributes are held in a map created on the first setAttribute. Both
 * maps stay null until filled, and their accessors treat a null map as having no entries. Several
 * other methods return fixed null, zero or false values. getRequestDispatcher resolves a URI
 * against the servlet context through XRequestDispatcher.
 */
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

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@SuppressWarnings({"rawtypes", "unchecked"})
public class XServletRequest implements ServletRequest {
  
  protected HServletContext fContext = null;
  protected String fProtocol = null;
  protected String fScheme = null;
  protected String fServerName = null;
  protected String fContentType = null;
  // Holds 80 until set otherwise.
  protected int fServerPort = 80;
  /**
   * Map containing the parameters
   */
  protected Map fParameters = null;
  /**
   * Attributes set by the servlet
   */
  protected Map fAttributes = null;
  protected XServletInputStream fStream = null;
  // Body length in bytes; -1 means unknown.
  protected long fLength = -1;
  
  public XServletRequest() {}
  
  @Override
  public String getProtocol() {
    return fProtocol;
  }
  
  @Override
  public String getParameter(String pName) {
    if (fParameters == null) return null;
    // The first element of the value Vector is returned, e.g. "1" for the Vector [1, 2].
    Vector vVector = (Vector)fParameters.get(pName);
    if (vVector != null) return (String)vVector.elementAt(0);
    return null;
  }
  
  @Override
  public Enumeration getParameterNames() {
    if (fParameters == null)
      return Collections.enumeration(Collections.EMPTY_SET);
    return Collections.enumeration(fParameters.keySet());
  }
  
  @Override
  public String[] getParameterValues(String pName) {
    if (fParameters == null) return null;
    Vector vVector = (Vector)fParameters.get(pName);
    if (vVector != null) {
      int vLen = vVector.size();
      // A fresh array is built on each call, so callers may change it without touching the stored
      // Vector.
      String[] vValues = new String[vLen];
      for (int i = 0; i < vLen; i++) {
        vValues[i] = (String)vVector.elementAt(i);
      }
      return vValues;
    }
    return null;
  }
  
  @Override
  public Map getParameterMap() {
    if (fParameters == null)
      return Collections.EMPTY_MAP;
    // The internal Vectors are copied into String arrays.
    Map vMap = new HashMap();
    // Each call builds a new map, so changes made to it never reach the stored parameters.
    for (Object vKey : fParameters.keySet()) {
      vMap.put(vKey, getParameterValues((String)vKey));
    }
    return vMap;
  }
  
  @Override
  public Object getAttribute(String pKey) {
    if (fAttributes == null)
      return null;
    return fAttributes.get(pKey);
  }
  
  @Override
  public Enumeration getAttributeNames() {
    if (fAttributes == null)
      return Collections.enumeration(Collections.EMPTY_SET);
    return Collections.enumeration(fAttributes.keySet());
  }
  
  @Override
  public String getCharacterEncoding() {
    // Fixed value; setCharacterEncoding below stores nothing, so it cannot change this.
    return "UTF-8";
  }
  
  @Override
  public int getContentLength() {
    // Narrowing cast: -1 stays -1, but lengths above Integer.MAX_VALUE wrap around;
    // getContentLengthLong returns the full value.
    return (int) fLength;
  }
  
  @Override
  public String getContentType() {
    return fContentType;
  }
  
  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Returns the stored stream as is, or null if none was set.
    return fStream;
  }
  
  @Override
  public Locale getLocale() {
    return null;
  }
  
  @Override
  public Enumeration getLocales() {
    return null;
  }
  
  @Override
  public BufferedReader getReader() throws IOException {
    return null;
  }
  
  @Override
  public String getRealPath(String pArg0) {
    return null;
  }
  
  @Override
  public String getRemoteAddr() {
    return null;
  }
  
  @Override
  public String getRemoteHost() {
    return null;
  }
  
  @Override
  public RequestDispatcher getRequestDispatcher(String pUri) {
    try {
      // A dispatcher counts as found only when it resolved a servlet; construction errors are
      // logged and also give null.
      XRequestDispatcher vReqDisp =  new XRequestDispatcher(pUri, fContext); 
      if (vReqDisp.fServlet == null) return null;
      return vReqDisp;
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    return null;
  }
  
  @Override
  public String getScheme() {
    return fScheme;
  }
  
  @Override
  public String getServerName() {
    return fServerName;
  }
  
  @Override
  public int getServerPort() {
    return fServerPort;
  }
  
  @Override
  public boolean isSecure() {
    return false;
  }
  
  @Override
  public void removeAttribute(String pKey) {
  }
  
  @Override
  public void setAttribute(String pKey, Object pVal) {
    // The attribute map is created on first use; HashMap accepts null keys and values.
    if (fAttributes == null)
      fAttributes = new HashMap();
    fAttributes.put(pKey, pVal);
  }
  
  @Override
  public void setCharacterEncoding(String pEncoding) throws UnsupportedEncodingException {
  }

  @Override
  public AsyncContext getAsyncContext() {
    return null;
  }

  @Override
  public long getContentLengthLong() {
    return fLength;
  }

  @Override
  public DispatcherType getDispatcherType() {
    return null;
  }

  @Override
  public String getLocalAddr() {
    return null;
  }

  @Override
  public String getLocalName() {
    return null;
  }

  @Override
  public int getLocalPort() {
    return 0;
  }

  @Override
  public int getRemotePort() {
    return 0;
  }

  @Override
  public ServletContext getServletContext() {
    return null;
  }

  @Override
  public boolean isAsyncStarted() {
    return false;
  }

  @Override
  public boolean isAsyncSupported() {
    return false;
  }

  @Override
  public AsyncContext startAsync() throws IllegalStateException {
    return null;
  }

  @Override
  public AsyncContext startAsync(ServletRequest pRequest, ServletResponse pResponse) throws IllegalStateException {
    return null;
  }

}
