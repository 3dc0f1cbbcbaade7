package com.velvevo.c.co.servlets;

import com.velvevo.i.co.pages.HPageAuthentification;
import com.velvevo.i.co.pages.HPageAuthentificationErreur;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.i.co.pages.HPageRedirect;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cette servlet permet de gérer l'authentification des usagers pour les demandes
 * de pages qui nécessitent leur authentification. Les requêtes envoyées à cette
 * serlvet utilisent les champs :
 * <ol>
 *   <li>account : le code de l'usager ;</li>
 *   <li>password : le mot de passe ;</li>
 *   <li>uridest : l'URI de destination ;</li>
 *   <li>message : un message pour la page d'authentification.</li>
 * </ol>
 * <p>
 * Si le mot de passe n'est pas valide ou si l'usager n'existe pas, la page
 * d'erreur d'authentification est renvoyée.
 */
public class EServletAuthentification extends EServletBase {

	/**
	 * Nom du champ HTTP comprenant le code de l'usager à authentifier.
	 */
	public static final String FIELD_ACCOUNT = "account";

	public static final String FIELD_PASSWORD = "password";

	public static final String FIELD_URI = "uridest";

	public static final String FIELD_MESSAGE = "message";

	/*
	 * (non-Javadoc)
	 * @see com.velvevo.c.co.servlets.EServletBase#xService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		try {
			// RECUPERATION ou CREATION DE LA SESSION
			if (fEncodingRequest != null)
				pRequest.setCharacterEncoding(fEncodingRequest);
			String vCodeUnivers = xGetUnivers(pRequest);
			HSession vSession = xGetSession(vCodeUnivers, pRequest, pResponse);
			if (vSession != null) {
				vUnivers = vSession.hGetUnivers();
				String vAccount = pRequest.getParameter(FIELD_ACCOUNT);
				String vPassword = pRequest.getParameter(FIELD_PASSWORD);
				String vPageDest = pRequest.getParameter(FIELD_URI);
				String vMessage = pRequest.getParameter(FIELD_MESSAGE);
				if (vAccount != null && vPassword != null) {
					try {
						IWUser vActeur = vUnivers.hGetUser(vAccount);
						if (vActeur != null && vActeur.hValidPassword(vPassword)) {
							// The actor is set on the session before the destination is checked,
							// so a missing or foreign uridest still leaves the user authenticated.
							// The HTTP session gets a new id, so the id used before the login no longer reaches it.
							pRequest.changeSessionId();
							vSession.hSetActeur(vActeur.hGetAccount());
							if (vPageDest == null)
								throw HLogMgr.hNewException("Aucune page de destination définie : champ 'uridest' dans les paramètres de l'appel.");
							// Redirects only to a relative URI or to one naming this request's
							// server.
							if (!xIsLocalUri(vPageDest, pRequest))
								throw HLogMgr.hNewException("La page de destination '" + vPageDest + "' n'appartient pas à ce serveur.");
							// Appends ctx=ok once, with '?' or '&' depending on whether a query
							// string is already present.
							if (fControleContexte == "CtxOk") {
								if (vPageDest.indexOf("ctx=ok") < 0) {
									vPageDest = vPageDest.concat((vPageDest.indexOf('?') < 0 ? "?" : "&") + "ctx=ok");
								}
							}
							HPageRedirect.hForward(pRequest, pResponse, vPageDest);
						} else {
							HPageAuthentificationErreur.hForward(vUnivers, vAccount, vPassword, vPageDest, pRequest, pResponse);
						}
					} catch (Exception e) {
						HLogMgr.hPublishException(e);
						HPageAuthentification.hForward(vUnivers, vPageDest, vMessage, pRequest, pResponse);
					}
				} else {
					HPageAuthentification.hForward(vUnivers, vPageDest, vMessage, pRequest, pResponse);
				}
			}
		} catch (Throwable e) {
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}

	/**
	 * Indique si l'URI est relative ou désigne le serveur de la requête.
	 */
	private static boolean xIsLocalUri(String pUri, HttpServletRequest pRequest) {
		// Drops spaces and control characters and turns backslashes into slashes, so inputs such
		// as "\\host" or " //host" are judged as "//host".
		StringBuilder vBuf = new StringBuilder(pUri.length());
		for (int i = 0; i < pUri.length(); i++) {
			char vChar = pUri.charAt(i);
			if (vChar > ' ')
				vBuf.append(vChar == '\\' ? '/' : vChar);
		}
		String vUri = vBuf.toString();
		int vIdx = 0;
		// A scheme exists only if a ':' appears before any '/', '?' or '#'.
		while (vIdx < vUri.length() && "/?#:".indexOf(vUri.charAt(vIdx)) < 0)
			vIdx++;
		boolean vHasScheme = vIdx < vUri.length() && vUri.charAt(vIdx) == ':';
		String vRest = vUri;
		if (vHasScheme) {
			String vScheme = vUri.substring(0, vIdx);
			// Only http and https schemes can pass.
			if (!"http".equalsIgnoreCase(vScheme) && !"https".equalsIgnoreCase(vScheme))
				return false;
			vRest = vUri.substring(vIdx + 1);
		}
		// Without an authority, a relative URI passes but a scheme-only form such as "http:x"
		// fails.
		if (!vRest.startsWith("//"))
			return !vHasScheme;
		int vEnd = 2;
		while (vEnd < vRest.length() && "/?#".indexOf(vRest.charAt(vEnd)) < 0)
			vEnd++;
		String vHost = vRest.substring(2, vEnd);
		// User info is stripped, so "//a@b/" is judged by host "b".
		int vAt = vHost.lastIndexOf('@');
		if (vAt >= 0)
			vHost = vHost.substring(vAt + 1);
		// Bracketed IPv6 hosts keep their brackets. Otherwise the port after ':' is removed.
		if (vHost.startsWith("[")) {
			int vClose = vHost.indexOf(']');
			if (vClose >= 0)
				vHost = vHost.substring(0, vClose + 1);
		} else {
			int vColon = vHost.indexOf(':');
			if (vColon >= 0)
				vHost = vHost.substring(0, vColon);
		}
		String vServer = pRequest.getServerName();
		// An empty host or an unknown server name never matches.
		return vServer != null && vHost.length() > 0 && vHost.equalsIgnoreCase(vServer);
	}
}
