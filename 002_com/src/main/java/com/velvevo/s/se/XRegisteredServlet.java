package com.velvevo.s.se;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

//classe permettant de gérer une servlet
public class XRegisteredServlet {

  //nom de la servlet (ie <servlet-name> dans le web.xml)
  protected String fName = null;
  
  //classe de la servlet (ie <servlet-class> dans le web.xml)
  protected String fClassServlet = null;
  
  //instance de la servlet. 
  protected HttpServlet fServlet = null;
  
  //servlet config. Contient une référence sur le servlet context
  protected XServletConfig fServletConfig = null;
  
  //liste des path pattern (ie <url-pattern>) concernant la servlet. 
  protected List fPatterns = new ArrayList(1); 
  
  /**
   * The config is created here and is the same object handed to the servlet's init, so it must
   * exist before hInitServlet runs.
   */
  public XRegisteredServlet(HServletContext pServletContext) {
    fServletConfig = new XServletConfig(pServletContext);
  }
  
  //initialisation de la servlet
  public void hInitServlet() throws Exception {
    // Only the first successful call keeps the servlet. After a failed init fServlet stays null, so
    // a later call retries, and the failure is logged rather than thrown.
    if (fServlet==null) {
      try {
        Class vClass = Class.forName(fClassServlet);
        HttpServlet vServlet = (HttpServlet) vClass.newInstance();
        vServlet.init(fServletConfig);
        fServlet = vServlet;
      }
      catch (Exception e) {
        LogMgr.publishException(e, "Initialisation servlet '%s' failed.", fName);
      }
    }
  }
  
  public String hGetName() {
    return fName;
  }
  
  public HttpServlet hGetServlet() {
    return fServlet;
  }
  
  public XServletConfig hGetServletConfig() {
    return fServletConfig;
  }
  
  //vérifie si un path match un pattern pour pouvoir invoquer la servlet associée
  public String hMatchPattern(String pUri) {
    String vContextPath = fServletConfig.fServletContext.fContextPath;
    for (int i=0; i<fPatterns.size(); i++) {
      String vPattern = (String) fPatterns.get(i);
      // Patterns starting with '*' are suffix matches. For example "*.jsp" compares the last 4
      // characters of the uri with ".jsp", and the comparison is case-sensitive.
      if (vPattern.charAt(0)=='*') {
        int vLen = vPattern.length()-1;
        if (pUri.regionMatches(false, pUri.length()-vLen, vPattern, 1, vLen)) return vPattern;
      }
      else {
        // Other patterns are prefix matches after the context path. With context "/app" and
        // pattern "/x", "/app/x" and "/app/x/y" match, but "/app/xy" does not.
        if (pUri.regionMatches(false, vContextPath.length(), vPattern, 0, vPattern.length())) {
          int vEnd = vContextPath.length() + vPattern.length();
          if (vEnd == pUri.length()) return vPattern; //path = pattern
          else if (pUri.charAt(vEnd) == '/') return vPattern; //path = contextPath + pattern + other stuff
        }
      }
    }
    // No pattern matched, so the uri is not handled by this servlet.
    return null;
  }
  
  public void xAddPattern(String pPattern) {
    fPatterns.add(pPattern);
  }
}
