/*
 * Holds one servlet registration: its name, class name and URL patterns. It creates the servlet on
 * demand: hInitServlet loads the class by name, instantiates it and initialises it with the
 * registration's config. hMatchPattern tests a request URI against the patterns, in the order
 * xAddPattern added them, to decide whether this servlet handles the request.
 */
package com.velvevo.s.se;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

public class XRegisteredServlet {

  public XRegisteredServlet(HServletContext pServletContext) {
    fServletConfig = new XServletConfig(pServletContext);
  }

  protected String fName = null;
  protected String fClassServlet = null;
  protected HttpServlet fServlet = null;
  protected XServletConfig fServletConfig = null;

  protected List<String> fPatterns = new ArrayList<String>(1);

  public void hInitServlet() throws Exception {
    // A failed initialisation is only logged and leaves fServlet null, so a later call tries
    // again.
    if (fServlet == null) {
      try {
        Class vClass = Class.forName(fClassServlet);
        HttpServlet vServlet = (HttpServlet) vClass.newInstance();
        vServlet.init(fServletConfig);
        // Assigned only after init succeeds, so a servlet whose init throws is never handed out.
        fServlet = vServlet;
      } catch (Exception e) {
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

  /**
   * See javax.servlet.http.HttpServlet jdoc for pattern type
   *
   * @param pUri
   * @return the matched pattern for a path pattern, '' for "/", "/*" or a "*.suffix" pattern, null if nothing matches
   */
  public String hMatchPattern(String pUri) {
    String vContextPath = fServletConfig.fServletContext.fContextPath;
    // look for path pattern
    for (int i = 0; i < fPatterns.size(); i++) {
      // Patterns are tried in insertion order and the first match wins; an empty pattern throws
      // StringIndexOutOfBoundsException at charAt(0).
      String vPattern = fPatterns.get(i);
      int vPatternLen = vPattern.length();
      char vFirstChar = vPattern.charAt(0);
      // first char
      if (vFirstChar == '/') {
        // for / or /* : return ''
        if (vPatternLen == 1) return "";
        if (vPatternLen == 2 && vPattern.charAt(1) == '*') return "";
        // The pattern is compared with the URI right after the context path and must end there or
        // at a '/'. Example: with context "/app" and pattern "/svc", "/app/svc/x" matches but
        // "/app/svcx" does not.
        if (pUri.regionMatches(false, vContextPath.length(), vPattern, 0, vPatternLen)) {
          int vEnd = vContextPath.length() + vPatternLen;
          if (vEnd == pUri.length() || pUri.charAt(vEnd) == '/') return vPattern;
        }
      } else if (vFirstChar == '*') {
        int vLen = vPatternLen - 1;
        // Compares the end of the URI with the pattern minus its '*', e.g. "*.jsp" matches
        // "/app/a.jsp". A URI shorter than the suffix gives a negative offset, which regionMatches
        // reports as no match.
        if (pUri.regionMatches(false, pUri.length() - vLen, vPattern, 1, vLen)) return "";
      } else throw new ScException("Servlet pattern must start by '*' or '/' : " + vPattern);
    }
    return null;
  }

  public void xAddPattern(String pPattern) {
    fPatterns.add(pPattern);
  }

}
