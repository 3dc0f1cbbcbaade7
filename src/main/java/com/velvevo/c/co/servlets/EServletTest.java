package com.velvevo.c.co.servlets;

import com.velvevo.m.co.session.HSession;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service de tests.
 * Les requêtes sont analysées et leurs attributs affichés dans la console.
 *
 */
public class EServletTest extends EServletBase {

	/**
	 * @param pRequest la requête à traiter
	 * @param pResponse la réponse à faire
	 * @throws Exception en cas d'erreur de traitement de requête
	 */
	protected void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {

		// On retire du path de l'url le contexte et le chemin du servlet (et le '/' qui suit).
		HSession vSession = null;
		String vPath = pRequest.getRequestURI();
		// Drops the context path, the servlet path and the slash after them. For
		// "/app/test/univ/page" with context "/app" and servlet "/test", 4+5+1 = 10 characters go,
		// leaving "univ/page".
		vPath = vPath.substring(pRequest.getContextPath().length()+pRequest.getServletPath().length()+1);
		// Le code de l'univers est le premier segment du chemin restant.
		int vIdxBegin = 0;
		// The univers code must be followed by a slash. A path such as "univ" with nothing after
		// it is rejected, because indexOf returns -1.
		int vIdxEnd = vPath.indexOf("/", vIdxBegin);
		if (vIdxEnd < 0) throw HLogMgr.hNewException("Impossible de d\u00e9terminer un code d'univers.");
		String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
		// The session is looked up for this univers code. It is only used for the authentication
		// check below.
		vSession = xGetSession(vUniversCode, pRequest, pResponse);
		// On vérifie que la session est autorisée... 
		// Gestion l'authentification  
		if (vSession != null && xControlAuth(vSession, pRequest, pResponse)) {
			// Affichage des données de la requête dans la console
			xAfficheDonnees(pRequest);
		} else
			HLogMgr.hPublishException("Ecehc autehentif...");
	}

	/**
	 * Dumps the request data to standard output, grouped as request, parameters, connection,
	 * attributes, HTTP info and headers. Nothing is written to the response.
	 */
	protected void xAfficheDonnees(HttpServletRequest pRequest) {

	    System.out.println();
	    System.out.println("Requete");
	    System.out.println();
	    System.out.println("Encoding : "+pRequest.getCharacterEncoding());
	    System.out.println("Length : "+pRequest.getContentLength());
	    System.out.println("Type : "+pRequest.getContentType());
	    System.out.println();
	    System.out.println("Parameters");

	    Enumeration parameters = pRequest.getParameterNames();
	    while (parameters.hasMoreElements()) {
	      String paramName = (String)parameters.nextElement();
	      String[] values = pRequest.getParameterValues(paramName);
	      System.out.print(paramName+" : ");
	      // Every value is followed by ", ", including the last one.
	      for (int i = 0; i < values.length; i++) System.out.print(values[i]+", ");
	      System.out.println();
	    }

	    System.out.println();
	    System.out.println("Protocol : "+pRequest.getProtocol());
	    System.out.println("Address : "+pRequest.getRemoteAddr());
	    System.out.println("Host : "+pRequest.getRemoteHost());
	    System.out.println("Scheme : "+pRequest.getScheme());
	    System.out.println("Server Name : "+pRequest.getServerName());
	    System.out.println("Server Port : "+pRequest.getServerPort());
	    System.out.println();
	    System.out.println("Attributes");

	    Enumeration attributes = pRequest.getAttributeNames();
	    while (attributes.hasMoreElements()) {
	      String attributeName = (String)attributes.nextElement();
	      System.out.print(attributeName+" : ");
	      // Calls toString() on each attribute value, so an attribute whose value is null makes
	      // this throw a NullPointerException.
	      System.out.println(pRequest.getAttribute(attributeName).toString());
	    }

	    System.out.println();
	    System.out.println();
	    System.out.println("HTTP Header Info");
	    System.out.println();
	    System.out.println("Authentication Type : "+pRequest.getAuthType());
	    System.out.println("HTTP Method : "+pRequest.getMethod());
	    System.out.println("Path Info : "+pRequest.getPathInfo());
	    System.out.println("Path translated : "+pRequest.getPathTranslated());
	    System.out.println("Query string : "+pRequest.getQueryString());
	    System.out.println("Remote user : "+pRequest.getRemoteUser());
	    System.out.println("Requested session id : "+pRequest.getRequestedSessionId());
	    System.out.println("Request URI : "+pRequest.getRequestURI());
	    System.out.println("Context path : "+pRequest.getContextPath());
	    System.out.println("Servlet path : "+pRequest.getServletPath());
	    System.out.println("User principal : "+pRequest.getUserPrincipal());
	    System.out.println();
	    System.out.println("Headers : ");

	    Enumeration headers = pRequest.getHeaderNames();
	    while (headers.hasMoreElements()) {
	      String headerName = (String)headers.nextElement();
	      System.out.print(headerName+" : ");
	      System.out.println(pRequest.getHeader(headerName));
	    }

	    System.out.println();
	    System.out.println();
	}
	

}
