/*
 * Dispatches one WebDAV-style request to a per-method handler and keeps the result page that is
 * sent back later. Request parameters live in an HInitParamsWebdav that hGetParamsInitializer
 * creates on first use. xExecute uses hGetCdAction to pick the handler. Each handler shown here
 * only stores a 501 WResultatError in fPageResultatDav, so subclasses override the methods they
 * support. Exceptions from any handler become a 403 or 500 DAV result plus a non-DAV error page
 * from xGetPageResultatErreur, and hGetPageResultat then picks one of the two results.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMessage;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletResponse;

public abstract class HSDialogWebdav extends HSDialog {
	public static final String CDACTION_INIT = "Init";
	public static final String CDACTION_DOWNLOAD = "Download";
	public static final String CDACTION_GET = "GET";
	public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
	public static final String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
	public static final String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
	public static final String CDACTION_PROPPATCH = "PROPPATCH";
	public static final String CDACTION_MKCOL = "MKCOL";
	public static final String CDACTION_COPY = "COPY";
	public static final String CDACTION_MOVE = "MOVE";
	public static final String CDACTION_PUT = "PUT";
	public static final String CDACTION_DELETE = "DELETE";
	public static final String CDACTION_OPTIONS = "OPTIONS";
	public static final String CDACTION_LOCK = "LOCK";
	public static final String CDACTION_UNLOCK = "UNLOCK";
	public static final String CDACTION_TRACE = "TRACE";
	public static final String CDACTION_HEAD = "HEAD";
	
	/**
	 * Holds the request parameters: protocol flag, resource path, destination and depth. It stays
	 * null until hGetParamsInitializer runs, and hGetPageResultat reads it without a null check,
	 * so that call must come first.
	 */
	protected HInitParamsWebdav fParamEntree = null;
	/**
	 * Result for DAV clients, typed Object so it can hold a WResultatError or any other page
	 * object; each handler overwrites it.
	 */
	protected Object fPageResultatDav = null;
	/**
	 * Page for non-DAV clients; in this class only the error paths of xExecute assign it, so it
	 * stays null unless a subclass sets it.
	 */
	protected String fPageResultatNonDav = null;
	
	public HSDialogWebdav(IWService pService) {
		super(pService);
	}
	
	/**
	 * Action used when the request names none, which routes to xDoInit.
	 */
	protected String wGetDefaultCdAction() {
		return CDACTION_INIT;
	}
	
	public Object hGetPageResultat() {
		// Non-DAV requests get the non-DAV page, except Download and GET, which take
		// fPageResultatDav because xDoGetHeadDownload writes its result there. For example, a GET
		// with fProtocolDav false still returns the DAV result. The comparison is by reference, so
		// hGetCdAction must return these same constant instances.
		if ( !fParamEntree.fProtocolDav && (hGetCdAction() != CDACTION_DOWNLOAD) && (hGetCdAction() != CDACTION_GET) )
			return fPageResultatNonDav;
		else
			return fPageResultatDav;
	}
	
	public Object hGetPageResultatDav() {
		return fPageResultatDav;
	}
	
	/**
	 * Creates the parameter holder on the first call and returns that same instance afterwards;
	 * pClass is not consulted.
	 */
	public Object hGetParamsInitializer(Class pClass) {
		if (fParamEntree == null)
			fParamEntree = new HInitParamsWebdav();
		return fParamEntree;
	}
	
	public String hGetRequestPathRes() {
		if ( fParamEntree != null )
			return fParamEntree.fPathRessource;
		return null;
	}
	
	public String hGetRequestDest() {
		if ( fParamEntree != null )
			return fParamEntree.fDestination;
		return null;
	}
	
	/**
	 * Returns 0 when no parameters exist yet, which looks the same to callers as an explicit depth
	 * of 0.
	 */
	public int hGetRequestDepth() {
		if ( fParamEntree != null )
			return fParamEntree.fDepth;
		return 0;
	}
	
	protected IHDialog xExecute() throws Exception { 
	   // The action is matched against the constants with == rather than equals, so only the exact
	   // constant instances reach a handler; any other value falls through to super.xExecute.
	   String vCdAction = hGetCdAction();
	   try {      		
			if (vCdAction == CDACTION_GET) {
				return xDoGetHeadDownload(true);
			}
			else if (vCdAction == CDACTION_OPTIONS) {
				return xDoOptions();
			}
			else if (vCdAction == CDACTION_PUT) {
				return xDoPut();
			}
			else if (vCdAction == CDACTION_COPY) {
				return xDoCopy();
			}
			else if (vCdAction == CDACTION_MOVE) {
				return xDoMove();
			}
			else if (vCdAction == CDACTION_PROPFIND_ALL) {
				return xDoPropfindAll();
			}
			else if (vCdAction == CDACTION_PROPFIND_NAME) {
				return xDoPropfindName();
			}
			else if (vCdAction == CDACTION_PROPFIND_FILTER) {
				return xDoPropfindFilter();
			}
			else if (vCdAction == CDACTION_PROPPATCH) {
				return xDoProppatch();
			}
			else if (vCdAction == CDACTION_DELETE) {
				return xDoDelete();
			}
			else if (vCdAction == CDACTION_MKCOL) {
				return xDoMkcol();
			}
			else if (vCdAction == CDACTION_LOCK) {
				return xDoLock();
			}
			else if (vCdAction == CDACTION_UNLOCK) {
				return xDoUnlock();
			}
			else if (vCdAction == CDACTION_TRACE) {
				return xDoTrace();
			}
			else if (vCdAction == CDACTION_HEAD) {
				// HEAD reuses the GET handler with pWithBody false, so its headers can match a GET
				// while no body is written.
				return xDoGetHeadDownload(false);
			}
			else if (vCdAction == CDACTION_INIT) {
				return xDoInit();
			}
			else if (vCdAction == CDACTION_DOWNLOAD) {
				return xDoGetHeadDownload(true);
			}
			else {
				// Actions outside this set are handled by the generic dialog logic, and its
				// exceptions are caught below too.
				return super.xExecute();
			}
		} 
	   catch (WNotAllowedException e) {
	   	// This catch must come before the Throwable catch, which would otherwise take it; a
	   	// refused operation becomes 403 with the exception's log message attached.
	   	fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
	   	((WResultatError) fPageResultatDav).hSetLogMessage(HLogMgr.hGetMessage(e));
	   	fPageResultatNonDav = xGetPageResultatErreur();
	   }
		catch (Throwable e) {
			// Any other failure becomes 500; the non-DAV page is rebuilt as well so that non-DAV
			// clients also see an error.
			fPageResultatDav = new WResultatError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			((WResultatError) fPageResultatDav).hSetLogMessage(HLogMgr.hGetMessage(e));
			fPageResultatNonDav = xGetPageResultatErreur();
		}
		
		// Only the error paths reach here; successful handlers return their own dialog directly.
		return this;
	}
	
	
	//methods GET, HEAD and Download
	protected IHDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
		// Default shared by every handler below: a 501 result with an informational log message,
		// leaving fPageResultatNonDav untouched. A subclass overrides the handlers it supports,
		// and each override returns the dialog to continue with.
		fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoGetHeadDownload non implémentée","Info"));
		return this;
	}
   
	//method OPTIONS
	protected IHDialog xDoOptions() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoOptions non implémentée","Info"));
	   return this;
	}

	//method PUT
	protected IHDialog xDoPut() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoPut non implémentée","Info"));
	   return this;
	}

	//method COPY
	protected IHDialog xDoCopy() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoCopy non implémentée","Info"));	   
	   return this;
	}

	//method MOVE
	protected IHDialog xDoMove() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoMove non implémentée","Info"));
	   return this;
	}

	//method PROPFIND_ALL
	protected IHDialog xDoPropfindAll() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoPropfindAll non implémentée","Info"));
	   return this;
	}

	//method PROPFIND_NAME
	protected IHDialog xDoPropfindName() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoPropfindName non implémentée","Info"));
	   return this;
	}

	//method PROPFIND_FILTER
	protected IHDialog xDoPropfindFilter() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoPropfindFilter non implémentée","Info"));
	   return this;
	}

	//method PROPPATCH
	protected IHDialog xDoProppatch() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoProppatch non implémentée","Info"));
	   return this;
	}

	//method DELETE
	protected IHDialog xDoDelete() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoDelete non implémentée","Info"));
	   return this;
	}

	//method MKCOL
	protected IHDialog xDoMkcol() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoMkcol non implémentée","Info"));
	   return this;
	}

	//method LOCK
	protected IHDialog xDoLock() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoLock non implémentée","Info"));
	   return this;
	}

	//method Unlock
	protected IHDialog xDoUnlock() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoUnlock non implémentée","Info"));
	   return this;
	}
	
	//method TRACE
	protected IHDialog xDoTrace() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoTrace non implémentée","Info"));
	   return this;
	}

	//method Init
	protected IHDialog xDoInit() throws Exception {
	   fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED,new HLogMessage("Méthode xDoInit non implémentée","Info"));
	   return this;
	}
	
	/**
	 * Supplies the non-DAV error page; it is called inside the catch blocks of xExecute, so an
	 * exception thrown here leaves xExecute.
	 */
	protected abstract String xGetPageResultatErreur();
}
