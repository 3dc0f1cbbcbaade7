package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Classe encapsulant le résultat d'un dialog WEBDAV (显示server支持的命令)
 */
public class HttpRespOptions implements ISenderHttpResponse, Cloneable {
	/**
	 * Le Trace Point des résultats Options
	 */
	public static TracePoint sTrace = TraceMgr.register(HttpRespOptions.class.getName(), "Trace les résultats d'une requête Webdav 'OPTIONS'.");

	/**
	 * Le DAV de base
	 */
	public static final String DAVVERSION_1 = "1";

	/**
	 * Le DAV étendu
	 */
	public static final String DAVVERSION_2 = "1,2";

	/**
	 * La version de la norme DAV à annoncer
	 */
	protected String fDavVersion = DAVVERSION_1;

	/**
	 * S'il y a une ressource de référence, son chemin
	 */
	protected String fContentLocation = null;

	/**
	 * Les différentes méthodes HTTP acceptées
	 */
	protected String fAllow = null;

	/**
	 * Gestion de la méthode Options
	 */
	protected boolean fOPTIONS = true;
	/**
	 * Gestion de la méthode GET
	 */
	protected boolean fGET = true;
	/**
	 * Gestion de la méthode HEAD
	 */
	protected boolean fHEAD = true;
	/**
	 * Gestion de la méthode POST
	 */
	protected boolean fPOST = true;
	/**
	 * Gestion de la méthode DELETE
	 */
	protected boolean fDELETE = true;
	/**
	 * Gestion de la méthode TRACE
	 */
	protected boolean fTRACE = true;
	/**
	 * Gestion de la méthode PROPFIND
	 */
	protected boolean fPROPFIND = true;
	/**
	 * Gestion de la méthode PROPPATCH
	 */
	protected boolean fPROPPATCH = true;
	/**
	 * Gestion de la méthode COPY
	 */
	protected boolean fCOPY = true;
	/**
	 * Gestion de la méthode MOVE
	 */
	protected boolean fMOVE = true;
	/**
	 * Gestion de la méthode PUT
	 */
	protected boolean fPUT = true;
	/**
	 * Gestion de la méthode MKCOL
	 */
	protected boolean fMKCOL = true;
	/**
	 * Gestion de la méthode LOCK
	 */
	protected boolean fLOCK = false;
	/**
	 * Gestion de la méthode UNLOCK
	 */
	protected boolean fUNLOCK = false;

	/**
	 * Le constructeur par défaut
	 */
	public HttpRespOptions() {
		super();
	}

	/**
	 * Le constructeur spécifiant le niveau DAV
	 */
	public HttpRespOptions(String pDavVersion) {
		super();
		// No check is made, so the string passed here is sent unchanged in the DAV header,
		// including null.
		fDavVersion = pDavVersion;
	}

	/**
	 *定义响应结果
	 */
	@Override
	public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		// Runs before any header is added, so the no-cache headers are in place on every OPTIONS
		// answer whatever the allowed methods are.
		ServletBase.setHeaderNoCache(pResponse);
		pResponse.setContentType("text/plain");
		pResponse.addHeader("DAV", fDavVersion);
		// The Allow value is built lazily and cached in fAllow; every setter clears it, so a
		// change to any method flag is picked up on the next send.
		if (fAllow == null) {
			xBuildAllow();
		}
		// With every flag false the built string is empty, so an empty Allow header is sent rather
		// than none.
		pResponse.addHeader("Allow", fAllow);
		// Sent on every answer regardless of fDavVersion, so clients reading this header are
		// pointed to DAV even when only DAVVERSION_1 is announced.
		pResponse.addHeader("MS-Author-Via", "DAV");

		// The message is built only when the trace point is on, so string concatenation costs
		// nothing in normal runs.
		if (sTrace.isEnabled()) {
			LogMgr.publishTrace("Options response - DAV : " + fDavVersion + "  - Allow : " + fAllow);
		}
	}

	/**
	 * Construit la chaine Allow.
	 */
	protected void xBuildAllow() {
		// Builds the comma-separated Allow list in a fixed order, with a comma after each name.
		// For example, with only OPTIONS, GET and PUT true the buffer ends as "OPTIONS,GET,PUT,"
		// and the trim below makes it "OPTIONS,GET,PUT".
		StringBuilder vBuf = new StringBuilder(100);
		if (fOPTIONS) {
			vBuf.append("OPTIONS,");
		}
		if (fGET) {
			vBuf.append("GET,");
		}
		if (fTRACE) {
			vBuf.append("TRACE,");
		}
		// TRACE is listed before HEAD here, which differs from the field order; the header follows
		// this order, not the declaration order.
		if (fHEAD) {
			vBuf.append("HEAD,");
		}
		if (fPOST) {
			vBuf.append("POST,");
		}
		if (fDELETE) {
			vBuf.append("DELETE,");
		}
		if (fPROPFIND) {
			vBuf.append("PROPFIND,");
		}
		if (fPROPPATCH) {
			vBuf.append("PROPPATCH,");
		}
		if (fCOPY) {
			vBuf.append("COPY,");
		}
		if (fMOVE) {
			vBuf.append("MOVE,");
		}
		if (fPUT) {
			vBuf.append("PUT,");
		}
		if (fMKCOL) {
			vBuf.append("MKCOL,");
		}
		if (fLOCK) {
			vBuf.append("LOCK,");
		}
		if (fUNLOCK) {
			vBuf.append("UNLOCK,");
		}
		// Drops the trailing comma; the length check keeps an all-false set from calling setLength
		// with -1.
		if (vBuf.length() > 0) {
			vBuf.setLength(vBuf.length() - 1);
		}
		fAllow = vBuf.toString();
	}

	/**
	 * @return Une copie de l'instance
	 */
	public HttpRespOptions duplicate() {
		// Shallow clone: flags, version, location and the cached fAllow are copied as they stand,
		// so a copy keeps its source's cached Allow until one of its own setters clears it.
		try {
			return (HttpRespOptions) clone();
		} catch (Exception e) {
			// Any failure of clone gives null, so callers must check the result.
			return null;
		}
	}

	/**
	 * @return el dav version
	 */
	public String getDavVersion() {
		return fDavVersion;
	}

	/**
	 * Positionne la version dav à fdavVersion
	 * 
	 * @param davVersion
	 *            the dav version to set
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setDavVersion(String davVersion) {
		// Does not clear fAllow, since the DAV header is read straight from fDavVersion on each
		// send.
		this.fDavVersion = davVersion;
		return this;
	}

	/**
	 * @return Le chemin de la ressource de référence
	 */
	public String getContentLocation() {
		return fContentLocation;
	}

	/**
	 * Positionne le chemin de la ressource de référence
	 * 
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setContentLocation(String pContentLocation) {
		// Only stored; sendDialogResult never writes a Content-Location header from it.
		this.fContentLocation = pContentLocation;
		return this;
	}

	/**
	 * @return la méthode OPTIONS
	 */
	public boolean isOPTIONS() {
		return fOPTIONS;
	}

	/**
	 * @return la méthode GET
	 */
	public boolean isGET() {
		return fGET;
	}

	/**
	 * @return la méthode HEAD
	 */
	public boolean isHEAD() {
		return fHEAD;
	}

	/**
	 * @return la méthode POST
	 */
	public boolean isPOST() {
		return fPOST;
	}

	/**
	 * @return la méthode DELETE
	 */
	public boolean isDELETE() {
		return fDELETE;
	}

	/**
	 * @return la méthode TRACE
	 */
	public boolean isTRACE() {
		return fTRACE;
	}

	/**
	 * @return la méthode PROPFIND
	 */
	public boolean isPROPFIND() {
		return fPROPFIND;
	}

	/**
	 * @return la méthode PROPPATCH
	 */
	public boolean isPROPPATCH() {
		return fPROPPATCH;
	}

	/**
	 * @return la méthode COPY
	 */
	public boolean isCOPY() {
		return fCOPY;
	}

	/**
	 * @return la méthode MOVE
	 */
	public boolean isMOVE() {
		return fMOVE;
	}

	/**
	 * @return la méthode PUT
	 */
	public boolean isPUT() {
		return fPUT;
	}

	/**
	 * @return la méthode MKCOL
	 */
	public boolean isMKCOL() {
		return fMKCOL;
	}

	/**
	 * @return la méthode LOCK
	 */
	public boolean isLOCK() {
		return fLOCK;
	}

	/**
	 * @return la méthode UNLOCK
	 */
	public boolean isUNLOCK() {
		return fUNLOCK;
	}

	/**
	 * @param pB
	 *            la méthode COPY
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setCOPY(boolean pB) {
		fAllow = null;
		fCOPY = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode DELETE
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setDELETE(boolean pB) {
		fAllow = null;
		fDELETE = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode GET
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setGET(boolean pB) {
		fAllow = null;
		fGET = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode HEAD
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setHEAD(boolean pB) {
		fAllow = null;
		fHEAD = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode LOCK
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setLOCK(boolean pB) {
		fAllow = null;
		fLOCK = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode MKCOL
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setMKCOL(boolean pB) {
		fAllow = null;
		fMKCOL = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode MOVE
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setMOVE(boolean pB) {
		fAllow = null;
		fMOVE = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode OPTIONS
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setOPTIONS(boolean pB) {
		fAllow = null;
		fOPTIONS = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode POST
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setPOST(boolean pB) {
		fAllow = null;
		fPOST = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode PROPFIND
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setPROPFIND(boolean pB) {
		fAllow = null;
		fPROPFIND = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode PROPPATCH
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setPROPPATCH(boolean pB) {
		fAllow = null;
		fPROPPATCH = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode PUT
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setPUT(boolean pB) {
		fAllow = null;
		fPUT = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode TRACE
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setTRACE(boolean pB) {
		fAllow = null;
		fTRACE = pB;
		return this;
	}

	/**
	 * @param pB
	 *            la méthode UNLOCK
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setUNLOCK(boolean pB) {
		fAllow = null;
		fUNLOCK = pB;
		return this;
	}

	/**
	 * Positionne les options accessibles pour une ressource nulle
	 * 
	 * @return l'instance persistante du résultat
	 */
	public HttpRespOptions setOptionsForNullResource() {
		// Clears the cached Allow first so the next send rebuilds it from the flags below.
		fAllow = null;
		fCOPY = false;
		fDELETE = false;
		fGET = false;
		fHEAD = false;
		// MKCOL and PUT stay enabled here because they create the resource. LOCK and UNLOCK are
		// left as they were; with the defaults the Allow header becomes "OPTIONS,POST,PUT,MKCOL".
		fMKCOL = true;
		fMOVE = false;
		fOPTIONS = true;
		fPROPFIND = false;
		fPROPPATCH = false;
		fPUT = true;
		// POST is not touched, so it keeps its prior value, true by default, and is still
		// announced.
		fTRACE = false;
		return this;
	}
}
