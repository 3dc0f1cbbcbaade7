/*
 * Handles login requests for a universe named by the first path segment. When both account and
 * password are given and the password validates, it logs a connect event if the universe's
 * "eventlog" service is a WServiceEventLog, renews the HTTP session id and records the account on
 * the session. It then redirects to the destination parameter once it is checked to point at this
 * server. Missing credentials show the login page, a rejected password shows the authentication
 * error page, and exceptions during the check are published and fall back to the login page.
 * Failures outside that block, such as an unknown universe, go to the generic error page.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.i.co.pages.HPageAuthentification;
import com.velvevo.i.co.pages.HPageAuthentificationErreur;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.i.co.pages.HPageRedirect;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.eventlog.WServiceEventLog;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.fw.log.HLogMgr;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Elle permet d'établir le contrôle d'identité par compte et mot de passe.
 */
public class EServletAuthentification extends EServletBase{
	
	public static final String FIELD_ACCOUNT="account";
	public static final String FIELD_PASSWORD="password";
	public static final String FIELD_URI="uridest";
	public static final String FIELD_MESSAGE="message";


	
	@Override
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		try{
			if (fEncodingRequest!=null) {
				// Init du decodage de la request (ex: "ISO-8859-1")
				pRequest.setCharacterEncoding(fEncodingRequest);
			}
			// xGetUnivers takes the segment after the servlet path, or the rest of the path when
			// no further slash follows.
			HSession vSession = xGetSession(xGetUnivers(pRequest), pRequest, pResponse);
			if(vSession != null){ 
				vUnivers = vSession.hGetUnivers();
				String vAccount = pRequest.getParameter(FIELD_ACCOUNT);
				String vPassword = pRequest.getParameter(FIELD_PASSWORD);
				String vPageDest = pRequest.getParameter(FIELD_URI);
				String vMessage = pRequest.getParameter(FIELD_MESSAGE);
				// If either credential is absent, the login page is shown again with the
				// destination and message carried through.
				if(vAccount!=null && vPassword!=null){
					// Test de l'accès
					try{
						IWUser vActeur = vUnivers.hGetUser(vAccount);
						if(vActeur !=null && vActeur.hValidPassword(vPassword)){
							// Récupération du service d'eventlog
							IWService vEventLogService = vUnivers.hGetService("eventlog");
							if(vEventLogService!=null && vEventLogService instanceof WServiceEventLog){
								EventLog vEL = new EventLog();
								vEL.addField("user", vActeur.hGetAccount());
								vEL.addField("event", "connect");
								vEL.addField("object", "system");
								((WServiceEventLog)vEventLogService).hLog(vEL);
							}
							// Acces autorisé : l'id de la session http est renouvelé, celui d'avant l'authentification ne vaut plus.
							pRequest.changeSessionId();
							// The same HSession stays in the HTTP session under its key, so later
							// requests see this account instead of "invite".
							vSession.hSetActeur(vActeur.hGetAccount());
							// These checks run after the account is set, so a missing or foreign
							// destination still leaves the session logged in; the exception is
							// caught below and the login page is shown.
							if(vPageDest==null) throw HLogMgr.hNewException("Aucune page de destination définie : champ '"+FIELD_URI+"' dans les paramètres de l'appel.");
							if(!xIsLocalUri(vPageDest, pRequest)) throw HLogMgr.hNewException("Page de destination incorrecte : champ '"+FIELD_URI+"' dans les paramètres de l'appel.");
							// Under CtxOk control the target must carry ctx=ok, or xGetSession
							// would forward to the context page; "/x" becomes "/x?ctx=ok" and
							// "/x?y=1" becomes "/x?y=1&ctx=ok".
							if(fControleContexte == CONTROLE_CTXOK && vPageDest.indexOf("ctx=ok")<0) vPageDest+=(vPageDest.indexOf('?')<0?"?ctx=ok":"&ctx=ok");
							HPageRedirect.hForward(pRequest, pResponse, vPageDest);
						}else{
							HPageAuthentificationErreur.hForward(vUnivers, vAccount, vPassword, vPageDest, pRequest, pResponse);
						}
					}catch(Exception e){ HLogMgr.hPublishException(e); HPageAuthentification.hForward(vUnivers, vPageDest, vMessage, pRequest, pResponse);}
				}else{
					HPageAuthentification.hForward(vUnivers, vPageDest, vMessage, pRequest, pResponse);
				}
			}
		}catch(Throwable e){
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}

	/**
	 * @return true si l'uri désigne une page de ce serveur (uri relative ou uri http(s) vers le même hôte).
	 */
	private static boolean xIsLocalUri(String pUri, HttpServletRequest pRequest) {
		try{
			// A reference without a scheme passes only if it has no authority, so "/app/page" is
			// accepted and "//other.host/x" rejected. Absolute URIs need http or https and a host
			// equal, ignoring case, to getServerName. Unparseable input gives false.
			URI vUri = new URI(pUri.trim());
			String vScheme = vUri.getScheme();
			if(vScheme == null) return vUri.getRawAuthority() == null;
			if(!"http".equalsIgnoreCase(vScheme) && !"https".equalsIgnoreCase(vScheme)) return false;
			return vUri.getHost() != null && vUri.getHost().equalsIgnoreCase(pRequest.getServerName());
		}catch(URISyntaxException e){
			return false;
		}
	}

}
