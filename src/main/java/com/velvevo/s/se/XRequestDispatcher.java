package com.velvevo.s.se;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class XRequestDispatcher implements RequestDispatcher {

  protected String fUri = null;
  
  //contexte de la requete
  protected HServletContext fContext = null;
  
  //servlet ciblée par la requete regardée 
  protected XRegisteredServlet fServlet = null;
  
  //path de la servlet dans la requete regardée (= le paramètre <url-pattern> dans le web.xml matché par le path de la requete) 
  protected String fServletPath = null; 
  
  public XRequestDispatcher(String pUri, HServletContext pContext) throws Exception {
    fUri = pUri;
    fContext = pContext;
    
    //Recherche la bonne servlet en fonction du chemin de la requete courante (ie parcourt la liste des servlets enregistrées)
    ArrayList vServlets = fContext.fRegisteredServlets;
    // The first registered servlet with a matching pattern wins, so the registration order decides
    // which servlet handles overlapping patterns.
    for (int i=0; i<vServlets.size(); i++) {
      XRegisteredServlet vS = (XRegisteredServlet) vServlets.get(i);
      String vPattern = vS.hMatchPattern(fUri);
      if (vPattern!=null) {
        // The servlet is initialised on the first dispatch that reaches it, not when it is
        // registered.
        vS.hInitServlet();
        // A servlet whose init failed is not kept, so no dispatcher is returned for it.
        if (vS.hGetServlet() != null) {
          fServletPath = vPattern;
          fServlet = vS;
        }
        break;
      }
    }
  }
  
  /**
   * If no servlet matched or its init failed, fServlet is null and this call fails with a
   * NullPointerException.
   * getRequestDispatcher never returns such a dispatcher.
   */
  public void forward(ServletRequest pReq, ServletResponse pResp) throws ServletException, IOException {
    //resetBuffer de la réponse ...
    pResp.resetBuffer();
    //update d'uri pour la requete reçue : uri cible et path de la servlet ciblée par la requete (cf le request dispatcher)
    XHttpRequestWrapperDispatcher vReq = new XHttpRequestWrapperDispatcher((HttpServletRequest) pReq);
    // The wrapper makes the target servlet see the dispatched uri and the matched pattern as its
    // servlet path, instead of the original request's values.
    vReq.fUri = fUri;
    vReq.fServletPath = fServletPath;
    //invocation de la servlet cible
    fServlet.hGetServlet().service(vReq, pResp);
  }
  
  /**
   * Unlike forward, the response buffer is not reset, so output written before the include is
   * kept.
   */
  public void include(ServletRequest pReq, ServletResponse pResp) throws ServletException, IOException {
    //update d'uri pour la requete reçue : uri cible et path de la servlet ciblée par la requete (cf le request dispatcher)
    XHttpRequestWrapperDispatcher vReq = new XHttpRequestWrapperDispatcher((HttpServletRequest) pReq);
    vReq.fUri = fUri;
    vReq.fServletPath = fServletPath;
    //invocation de la servlet cible
    fServlet.hGetServlet().service(vReq, pResp);
  }
}
