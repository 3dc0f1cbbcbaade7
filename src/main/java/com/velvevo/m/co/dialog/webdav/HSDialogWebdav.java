/*
 * Base dialog that routes a WebDAV request to one handler per method and keeps two forms of its
 * result. The framework fills the HInitParamsWebdav built lazily by getParamsInitializer.
 * xExecuteDialog then dispatches on the action code to an xDo method, which stores an
 * ISenderHttpResponse in fPageResultatDav and returns this. The default handlers answer 501, so a
 * subclass overrides only the methods it supports. Exceptions become a 403 or 500 response plus
 * the non-WebDAV error page from xGetPageResultatErreur, and getDialogResult picks which of the
 * two results the caller receives.
 */
package com.velvevo.m.co.dialog.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import javax.servlet.http.HttpServletResponse;

/**
 * Base des services webdav
 */
public abstract class HSDialogWebdav extends SvcDialogBase {


  /**
   * Action codes matched in xExecuteDialog. Init is the default action, Download and GET share the
   * handler that sends a body, and HEAD uses that same handler without the body.
   */
  public static final String CDACTION_INIT = "Init";
  public static final String CDACTION_DOWNLOAD = "Download";  
  public static final String CDACTION_GET = "GET";
  public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
  public final static String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
  public final static String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
  public final static String CDACTION_PROPPATCH = "PROPPATCH";
  public final static String CDACTION_MKCOL = "MKCOL";
  public final static String CDACTION_COPY = "COPY";
  public final static String CDACTION_MOVE = "MOVE";
  public final static String CDACTION_PUT = "PUT";
  public final static String CDACTION_DELETE = "DELETE";
  public final static String CDACTION_OPTIONS = "OPTIONS";
  public final static String CDACTION_LOCK = "LOCK";  
  public final static String CDACTION_UNLOCK = "UNLOCK";
  public final static String CDACTION_TRACE = "TRACE";  
  public final static String CDACTION_HEAD = "HEAD";  
  
  
  //--Init de la requête--

  //Paramètres de la requête d'entrée
  protected HInitParamsWebdav fParamEntree = null;
  
  //le résultat de la méthode Webdav renvoyé par {@link #hGetPageResultatDav()} 
  protected Object fPageResultatDav = null;
  
  // le résultat non webdav du dialog, renseigné en cas d'erreur par {@link #xGetPageResultatErreur()}
  protected String fPageResultatNonDav = null;
  
 

  public HSDialogWebdav(IService pService){
    super(pService);
  }
  
  @Override
  protected String getDefaultCdAction() {
    // With no action given, the dialog runs xDoInit, which answers 501 unless a subclass overrides
    // it.
    return CDACTION_INIT;
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    // fParamEntree must already exist here, so getParamsInitializer has to have run first. The
    // WebDAV sender is returned for a WebDAV-protocol request and always for GET and Download.
    // Otherwise the caller gets the error page string, which this class sets only after an
    // exception in xExecuteDialog.
    if (fParamEntree.fProtocolDav || getCdAction()==CDACTION_DOWNLOAD || getCdAction()==CDACTION_GET) return fPageResultatDav;
    return fPageResultatNonDav;
  }

  /** renvoie uniquement le résultat de la méthode Webdav
   */
  public Object hGetPageResultatDav(){
    return fPageResultatDav;
  }
  
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    // The instance is built once and reused, so every call returns the same object for the
    // framework to fill. The hGetRequest getters return null or 0 until this has run.
    if(fParamEntree == null){
      fParamEntree = new HInitParamsWebdav();
    }
    return fParamEntree;
  }




  /**Récupère le path de la ressource interrogée tel qu'il est fourni dans l'url
   */
  public String hGetRequestPathRes() {
    if (fParamEntree != null) {
      return fParamEntree.fPathRessource;
    }
    return null;
  }
  
  
  
  /**Récuperation de la destination dans la requête 
   */
  public String hGetRequestDest() {
    if (fParamEntree != null) {
      return fParamEntree.fDestination;
    }
    return null;
  }
  
  

  /**
   * Récupère la profondeur de la requête, 0 si les paramètres d'entrée ne sont pas initialisés.
   */
  public int hGetRequestDepth() {
    if (fParamEntree != null) {
      return fParamEntree.fDepth;
    }
    return 0;
  }
  
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try{
      // Only one branch runs. GET and Download both send the body through
      // xDoGetHeadDownload(true), while HEAD reuses it with false so only headers are produced.
      // Unknown codes fall through to the base class, and its exceptions are caught here too.
      if(vCdAction == CDACTION_GET) return xDoGetHeadDownload(true);    
      if(vCdAction == CDACTION_OPTIONS) return xDoOptions();
      if(vCdAction == CDACTION_PUT) return xDoPut();  
      if(vCdAction == CDACTION_COPY) return xDoCopy(); 
      if(vCdAction == CDACTION_MOVE) return xDoMove();
      if(vCdAction == CDACTION_PROPFIND_ALL) return xDoPropfindAll();
      if(vCdAction == CDACTION_PROPFIND_NAME) return xDoPropfindName();
      if(vCdAction == CDACTION_PROPFIND_FILTER) return xDoPropfindFilter();
      if(vCdAction == CDACTION_PROPPATCH) return xDoProppatch();
      if(vCdAction == CDACTION_DELETE) return xDoDelete();
      if(vCdAction == CDACTION_MKCOL) return xDoMkcol();  
      if(vCdAction == CDACTION_LOCK) return xDoLock();
      if(vCdAction == CDACTION_UNLOCK) return xDoUnlock();
      if(vCdAction == CDACTION_TRACE) return xDoTrace();
      if(vCdAction == CDACTION_HEAD) return xDoGetHeadDownload(false);      
      if(vCdAction == CDACTION_INIT) return xDoInit();
      if(vCdAction == CDACTION_DOWNLOAD) return xDoGetHeadDownload(true);
      return super.xExecuteDialog();
    }catch (ScSecurityException e){
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
      ((WResultatError)fPageResultatDav).hSetLogMessage(LogMgr.getMessage(e));
      // Both results are filled, so getDialogResult has something to return whichever protocol the
      // request used.
      fPageResultatNonDav=xGetPageResultatErreur();
    }catch (Throwable e) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ((WResultatError)fPageResultatDav).hSetLogMessage(LogMgr.getMessage(e));
      fPageResultatNonDav=xGetPageResultatErreur();
    }
    // Reached only after an error: the dialog itself is returned, carrying the two error results.
    return this;
  }
  
  
  
  /**
   * Renvoie la page d'erreur utilisée comme résultat dans le cas où la requête ne serait pas
   * une requête webdav
   */
  protected abstract String xGetPageResultatErreur();



  protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception{
    // Default for GET, HEAD and Download is a 501 result with an Info log message, and every
    // handler below follows the same pattern. WResultatError publishes messages only for codes of
    // 500 and above, so these are published when its trace is on.
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoGetHeadDownload non implémentée", ILogMsg.LogType.Info));
    return this;
  }
  
  
  protected IDialog xDoOptions() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoOptions non implémentée", ILogMsg.LogType.Info));
    return this;   
  }
  
  
  protected IDialog xDoPut() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPut non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoCopy() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoCopy non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoMove() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMove non implémentée", ILogMsg.LogType.Info));
    return this;   
  }
  
  
  protected IDialog xDoPropfindAll() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindAll non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoPropfindName() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindName non implémentée", ILogMsg.LogType.Info));
    return this;   
  }
  
  
  protected IDialog xDoPropfindFilter() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindFilter non implémentée", ILogMsg.LogType.Info));
    return this;   
  }
  
  
  protected IDialog xDoProppatch() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoProppatch non implémentée", ILogMsg.LogType.Info));
    return this;   
  }

  
  protected IDialog xDoDelete() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoDelete non implémentée", ILogMsg.LogType.Info));
    return this;   
  }
  
  
  protected IDialog xDoMkcol() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMkcol non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoLock() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoLock non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
 
  
  protected IDialog xDoUnlock() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoUnlock non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoTrace() throws Exception{
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoTrace non implémentée", ILogMsg.LogType.Info));
    return this;    
  }
  
  
  protected IDialog xDoInit() throws Exception{
    // Since Init is the default action, a subclass that overrides nothing answers 501 to a request
    // without an action.
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoInit non implémentée", ILogMsg.LogType.Info));
    return this;      
  }
  
  
  
}
