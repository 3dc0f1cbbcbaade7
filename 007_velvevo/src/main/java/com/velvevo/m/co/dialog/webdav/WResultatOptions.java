/*
 * Answers a WebDAV OPTIONS request with headers only: a DAV compliance header, an Allow list of
 * permitted methods and an MS-Author-Via header, with a text/plain type and no body. Each method
 * has a boolean flag. The Allow value is built from the flags on first use and cached in fAllow,
 * and every flag setter clears that cache so the next hExecute rebuilds it. Setters return this so
 * that calls can be chained, and hClone copies a configured instance.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatOptions implements IHPageResultatServlet, Cloneable {
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatOptions.class.getName(), "Trace les résultats d'une requête Webdav 'OPTIONS'.");
  
  /**
   * Values for the DAV header: "1" alone, or "1,2", which also announces WebDAV class 2 (locking).
   * The default is "1".
   */
  public static final String DAVVERSION_1 = "1";
  public static final String DAVVERSION_2 = "1,2";
  
  protected String fDavVersion = DAVVERSION_1;
  protected String fContentLocation = null;
  /**
   * Cached Allow header text; null means it must be rebuilt from the flags.
   */
  protected String fAllow = null;
  
  protected boolean fOPTIONS = true;
  protected boolean fGET = true;
  protected boolean fHEAD = true;
  protected boolean fPOST = true;
  protected boolean fDELETE = true;
  protected boolean fTRACE = true;
  protected boolean fPROPFIND = true;
  protected boolean fPROPPATCH = true;
  protected boolean fCOPY = true;
  protected boolean fMOVE = true;
  protected boolean fPUT = true;
  protected boolean fMKCOL = true;
  /**
   * LOCK and UNLOCK are the only methods turned off by default.
   */
  protected boolean fLOCK = false;
  protected boolean fUNLOCK = false;
  
  public WResultatOptions(){}
  
  public WResultatOptions(String pDavVersion) {
    this.fDavVersion = pDavVersion;
  }
  
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    EServletModelXml.setHeaderNoCache(pResponse);
    pResponse.setContentType("text/plain"); // On renvoit un contenu vide, mais au moins un contentType text !
    pResponse.addHeader("DAV", this.fDavVersion);
    // Builds the list only when no cached value exists, so a value built once is reused across
    // calls until a setter clears it.
    if(fAllow == null) xBuildAllow();
    pResponse.addHeader("Allow", this.fAllow); // Liste des commandes autorisé.
    pResponse.addHeader("MS-Author-Via", "DAV"); 
    if(sTrace.hIsActive()) HLogMgr.hPublishTrace("Options response - DAV : "+this.fDavVersion+"  - Allow : "+this.fAllow);
  }
  
  /**
   * Appends each enabled method with a trailing comma in a fixed order, then drops the last comma.
   * With the defaults this gives
   * "OPTIONS,GET,TRACE,HEAD,POST,DELETE,PROPFIND,PROPPATCH,COPY,MOVE,PUT,MKCOL"; with every flag
   * off the result is an empty string.
   */
  protected void xBuildAllow() {
    StringBuilder vBuf = new StringBuilder(100);
    if(fOPTIONS) vBuf.append("OPTIONS,");
    if(fGET) vBuf.append("GET,");
    if(fTRACE) vBuf.append("TRACE,");
    if(fHEAD) vBuf.append("HEAD,");
    if(fPOST) vBuf.append("POST,"); 
    if(fDELETE) vBuf.append("DELETE,");
    if(fPROPFIND) vBuf.append("PROPFIND,");
    if(fPROPPATCH) vBuf.append("PROPPATCH,");
    if(fCOPY) vBuf.append("COPY,");
    if(fMOVE) vBuf.append("MOVE,");
    if(fPUT) vBuf.append("PUT,");
    if(fMKCOL) vBuf.append("MKCOL,");
    if(fLOCK) vBuf.append("LOCK,");
    if(fUNLOCK) vBuf.append("UNLOCK,");
    if(vBuf.length() > 0) vBuf.setLength(vBuf.length() - 1); // On enlève la dernière ','
    fAllow = vBuf.toString();
  }
  
  /**
   * Shallow copy through Object.clone: the flags, the cached Allow string and the other fields are
   * copied into the new object. Null is returned if cloning throws.
   */
  public WResultatOptions hClone(){
    try {
      return (WResultatOptions)this.clone();
    } catch(Exception e){
      return null;
    }
  }
  
  public String hGetDavVersion() { return this.fDavVersion; }
  public WResultatOptions hSetDavVersion(String pDavVersion) { this.fDavVersion = pDavVersion; return this; }
  public String hGetContentLocation() { return this.fContentLocation; }
  public WResultatOptions hSetContentLocation(String pContentLocation) { this.fContentLocation = pContentLocation; return this; }
  
  public boolean hIsCOPY() { return fCOPY; }
  public boolean hIsDELETE() { return fDELETE; }
  public boolean hIsGET() { return fGET; }
  public boolean hIsHEAD() { return fHEAD; }
  public boolean hIsLOCK() { return fLOCK; }
  public boolean hIsMKCOL() { return fMKCOL; }
  public boolean hIsMOVE() { return fMOVE; }
  public boolean hIsOPTIONS() { return fOPTIONS; }
  public boolean hIsPOST() { return fPOST; }
  public boolean hIsPROPFIND() { return fPROPFIND; }
  public boolean hIsPROPPATCH() { return fPROPPATCH; }
  public boolean hIsPUT() { return fPUT; }
  public boolean hIsTRACE() { return fTRACE; }
  public boolean hIsUNLOCK() { return fUNLOCK; }
  
  public WResultatOptions hSetCOPY(boolean pB) { fAllow = null; fCOPY = pB; return this; }
  public WResultatOptions hSetDELETE(boolean pB) { fAllow = null; fDELETE = pB; return this; }
  public WResultatOptions hSetGET(boolean pB) { fAllow = null; fGET = pB; return this; }
  public WResultatOptions hSetHEAD(boolean pB) { fAllow = null; fHEAD = pB; return this; }
  public WResultatOptions hSetLOCK(boolean pB) { fAllow = null; fLOCK = pB; return this; }
  public WResultatOptions hSetMKCOL(boolean pB) { fAllow = null; fMKCOL = pB; return this; }
  public WResultatOptions hSetMOVE(boolean pB) { fAllow = null; fMOVE = pB; return this; }
  public WResultatOptions hSetOPTIONS(boolean pB) { fAllow = null; fOPTIONS = pB; return this; }
  public WResultatOptions hSetPOST(boolean pB) { fAllow = null; fPOST = pB; return this; }
  public WResultatOptions hSetPROPFIND(boolean pB) { fAllow = null; fPROPFIND = pB; return this; }
  public WResultatOptions hSetPROPPATCH(boolean pB) { fAllow = null; fPROPPATCH = pB; return this; }
  public WResultatOptions hSetPUT(boolean pB) { fAllow = null; fPUT = pB; return this; }
  public WResultatOptions hSetTRACE(boolean pB) { fAllow = null; fTRACE = pB; return this; }
  public WResultatOptions hSetUNLOCK(boolean pB) { fAllow = null; fUNLOCK = pB; return this; }
  
  /**
   * Switches to a reduced set: OPTIONS, PUT and MKCOL are turned on and the other flags set here
   * are turned off, while POST, LOCK and UNLOCK keep their current values. Starting from the
   * defaults, Allow becomes "OPTIONS,POST,PUT,MKCOL".
   */
  public WResultatOptions hUpdateForNullRessource(){
    fAllow = null;
    fCOPY = false;
    fDELETE = false;
    fGET = false;
    fHEAD = false;
    fMKCOL = true;
    fMOVE = false;
    fOPTIONS = true;
    fPROPFIND = false;
    fPROPPATCH = false;
    fPUT = true;
    fTRACE = false;
    return this;
  }
}
