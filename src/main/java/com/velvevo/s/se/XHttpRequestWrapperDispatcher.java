/*
 * Request wrapper whose getRequestURI and getServletPath return fields that package code sets
 * directly. Both return null until assigned, and all other calls go to the wrapped request.
 */
package com.velvevo.s.se;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class XHttpRequestWrapperDispatcher extends HttpServletRequestWrapper {
    
    String fUri = null;
    String fServletPath = null;
  
    public XHttpRequestWrapperDispatcher(HttpServletRequest pServletRequest){
        super(pServletRequest);
    }
    
    @Override
    public String getRequestURI() {
        return fUri;
    }
  
    @Override
    public String getServletPath() {
        return fServletPath;
    }
  
}
