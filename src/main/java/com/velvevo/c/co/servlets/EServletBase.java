package com.velvevo.c.co.servlets;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.HPageAuthentification;
import com.velvevo.i.co.pages.HPageContext;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;


/**
 * Servlet de base : gestion de la session, du contrôle de contexte et de l'authentification.
 */
public abstract class EServletBase extends EServletModelXml{
	
	/**
	 * Init parameter de définition du nom d'encoding des request pour la récupération des fields (ex: "ISO-8859-1"). 
	 * Initialisé à null par défaut.
	 */
	public static final String PARAM_ENCODINGREQ = "EncodingRequest";
	/**
	 * Init parameter de définition du nom d'encoding pour le décodage de l'url. 
	 * Initialisé à UTF-8 par défaut.
	 */
	public static final String PARAM_ENCODINGURL = "EncodingUrl";
	
	public static String sRealm = "Basic realm=\"Scenari\"";

	/**
	 * Init parameter de définition du mode d'authentification. 
	 * Initialisé à AUTH_ECRANHTML par défaut.
	 */
	public static final String PARAM_MODEAUTHENTIF = "ModeAuthentif";
	/**
	 * Init parameter de définition du type de control de contexte. 
	 * Initialisé à CONTROLE_CTXOK par défaut.
	 */
	public static final String PARAM_CONTROLECTX = "ControleContexte";
	
	/**
	 * L'écran d'authentification est une page html.
	 */
	public static final String AUTH_ECRANHTML = "EcranHtml";

	/**
	 * Aucun contrôle user.
	 */
	public static final String AUTH_AUCUN = "Aucun";
	
	/**
	 * L'écran d'authentification se fait par le navigateur.
	 */
	public static final String AUTH_REALMBASIC = "realmBasic";
	
	public static final String CONTROLE_CTXOK = "CtxOk";

	/**
	 * Aucun contrôle (de contexte) sur la connexion.
	 */
	public static final String CONTROLE_AUCUN = "Aucun";

	/**
	 * Mode d'authentification {@link #AUTH_ECRANHTML}
	 */
	public String fModeAuthentification = AUTH_ECRANHTML;
	
	/**
	 * Controle de contexte {@link #CONTROLE_CTXOK}
	 */
	public String fControleContexte = "";
		
	/**
	 * Encodage de la request pour la récupération des fields (ex: "ISO-8859-1"). Null par defaut.
	 */
	public String fEncodingRequest = null;

	/**
	 * Encodage de l'url pour decodage.
	 */
	public String fEncodingUrl = null;
	
	/**
	 * Unknown mode values keep the HTML screen, and only the exact value "Aucun" turns context
	 * control off. The request encoding stays null unless it is given; the URL encoding defaults
	 * to UTF-8.
	 */
	public void init( ServletConfig pConfig ) throws ServletException{
		super.init( pConfig );
		String vParam = fConfig.getInitParameter(PARAM_MODEAUTHENTIF);
		fModeAuthentification = AUTH_ECRANHTML;
		if(vParam!=null){
			if(vParam.equals(AUTH_ECRANHTML)){
				fModeAuthentification = AUTH_ECRANHTML;
			}else if(vParam.equals(AUTH_AUCUN)){
				fModeAuthentification = AUTH_AUCUN;
			}else if(vParam.equals(AUTH_REALMBASIC)){
				fModeAuthentification = AUTH_REALMBASIC;
			}
		}
		vParam = fConfig.getInitParameter(PARAM_CONTROLECTX);
		fControleContexte = CONTROLE_CTXOK;
		if(vParam!=null && vParam.equals(CONTROLE_AUCUN)){
			fControleContexte = CONTROLE_AUCUN;
		}
		
		fEncodingRequest = fConfig.getInitParameter(PARAM_ENCODINGREQ);
		fEncodingUrl = fConfig.getInitParameter(PARAM_ENCODINGURL);
		if(fEncodingUrl==null) fEncodingUrl = "UTF-8";

	}
	

	/**
	 * Contrôle d'authentification.
	 * Si false, le traitement de la requête est arrété. Une redirection vers la page de login ou une demande d'authentification du navigateur est générée
	 * @return false si l'utilisateur courant n'est pas authentifié
	 */
	public boolean xControlAuth(HSession pSession, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception{
		// This is a reference comparison, so it matches the literal "invite" that xGetSession
		// assigns to new sessions.
		if(pSession.hGetActeurCompte() == "invite"){
			// Modes are compared by reference, which matches because init only assigns the
			// constants.
			if(fModeAuthentification == AUTH_ECRANHTML){
				HPageAuthentification.hForward(pSession.hGetUnivers(), pRequest, pResponse);
				return false;
			}else if(fModeAuthentification == AUTH_REALMBASIC){
				boolean vAuthOk = false;
				String vAuthString = pRequest.getHeader("Authorization");
				if(vAuthString !=null){
					// The expected header is "Basic <base64 of account:password>". Only the Basic
					// scheme is decoded; any other scheme leaves the raw token.
					StringTokenizer vSt = new StringTokenizer(vAuthString, " ");
					String vScheme = "", vNamePass=null;
					try{
						vScheme = vSt.nextToken();
						vNamePass = vSt.nextToken();
						if(vScheme.equalsIgnoreCase("BASIC")) vNamePass = new String(java.util.Base64.getMimeDecoder().decode(vNamePass));
					}catch(Exception e){}
					if(vNamePass!=null){
						int vOffs = vNamePass.indexOf(':');
						// The offset must be above 0, so an empty account is refused. The password
						// may contain colons, since only the first colon splits.
						if(vOffs>0){
							String vAccount = vNamePass.substring(0,vOffs);
							String vPassword = vNamePass.substring(vOffs+1);
							try{
								IWUnivers vUnivers = pSession.hGetUnivers();
								IWUser vActeur = vUnivers.hGetUser(vAccount);
								if(vActeur !=null && vActeur.hValidPassword(vPassword)){
									// The HTTP session gets a new id, so the id used before the login no longer reaches it.
									pRequest.changeSessionId();
									pSession.hSetActeur(vActeur.hGetAccount());
									vAuthOk = true;
								}
							}catch(Exception e){ HLogMgr.hPublishException(e);}
						}
					}
				}
				if(!vAuthOk){
					// A 401 status with WWW-Authenticate makes the browser prompt for credentials
					// and resend the request.
					pResponse.setStatus(401);
					pResponse.setHeader("WWW-Authenticate", sRealm);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Caches "Session_" plus the code for each univers, so each univers keeps its own attribute in
	 * a shared HTTP session. For example, "demo" maps to "Session_demo".
	 */
	private static HashMap sKeySessions = new HashMap();
	protected final String xGetKeySession(String pUniversCode) {
		String vResult = (String) sKeySessions.get(pUniversCode);
		if (vResult == null) {
			vResult = "Session_".concat(pUniversCode);
			sKeySessions.put(pUniversCode, vResult);
		}
		return vResult;
	}
		
	/**
	 * @return null si le controle de session le nécessite. Dans ce cas, vérifier le forward des pages associées.
	 */
	public HSession xGetSession(String pUniversCode, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception{
		HSession vSession = null;
		WUniversHandle vUniversHandle = HUniversMgr.hGetUniversHandle(pUniversCode);
		if(vUniversHandle == null) throw HLogMgr.hNewException("L'univers '"+pUniversCode+"' n'existe pas.");
		// With context control on, requests without ctx=ok get the context page and null is
		// returned, and no HTTP session is created.
		if(fControleContexte == CONTROLE_CTXOK && !"ok".equals(pRequest.getParameter("ctx"))){
			// forward d'une page de contrôle de session.
			HPageContext.hForward(vUniversHandle.hGet(), pRequest, pResponse);
		}else{
			HttpSession vHttpSession = pRequest.getSession(true);
			String vKeySession = xGetKeySession(pUniversCode);
			vSession = (HSession)vHttpSession.getAttribute(vKeySession);
			// A new session starts as the guest account "invite", bound to the univers handle.
			if(vSession==null){
				vSession = new HSession();
				vSession.hSetUnivers(vUniversHandle);
				vSession.hSetActeur("invite");
				vHttpSession.setAttribute(vKeySession, vSession);
			}
		}
		return vSession;
	}
	
	public String xGetUnivers(HttpServletRequest pRequest) throws Exception{
		String vPath = pRequest.getRequestURI();
		// The added 1 skips the slash after the servlet path.
		int vOffsetBegin = pRequest.getContextPath().length()+pRequest.getServletPath().length()+1;
		int vOffsetEnd = vPath.indexOf('/',vOffsetBegin);
		// This throws only when the path ends right after the servlet path. Both "/ctx/srv/demo"
		// and "/ctx/srv/demo/x" give "demo".
		if(vOffsetEnd <= 0 && vOffsetBegin == vPath.length()) throw HLogMgr.hNewException("Aucun univers définit dans l'URL : "+vPath);
		String vUniversCode = null;
		if (vOffsetEnd <= 0){
			vUniversCode = vPath.substring(vOffsetBegin);
		}else vUniversCode = vPath.substring(vOffsetBegin,vOffsetEnd);
		return vUniversCode;
	}

}
