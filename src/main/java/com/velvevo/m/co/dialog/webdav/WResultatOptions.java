/*
 * Answers a WebDAV OPTIONS request with headers only: the DAV compliance level, an Allow list of
 * permitted methods and no-cache headers. The Allow value is built from one boolean flag per
 * method and cached in fAllow. Every flag setter clears that cache, so the next hExecute rebuilds
 * it. Setters return this, which allows chained configuration. hClone gives an independent copy,
 * because all fields are primitives or Strings.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatOptions implements IHPageResultatServlet, Cloneable {
  /**
   * Checked in hExecute before the log message is concatenated, so the string is only built when
   * tracing is on.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatOptions.class.getName(), "Trace les résultats d'une requête Webdav 'OPTIONS'.");
  
  /**
   * Value for the DAV header. "1" announces class 1 compliance, and "1,2" adds class 2, which
   * covers locking.
   */
  public static final String DAVVERSION_1 = "1";
  public static final String DAVVERSION_2 = "1,2";
  
  protected String fDavVersion = DAVVERSION_1;
  protected String fContentLocation = null;
  
  /**
   * Cached Allow header value. Null means it must be rebuilt from the flags before it is sent.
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
   * LOCK and UNLOCK are off by default, which matches the default DAV value of "1" that does not
   * claim locking support.
   */
  protected boolean fLOCK = false;
  protected boolean fUNLOCK = false;
  
  
  
  public WResultatOptions(){
  }
  
  public WResultatOptions(String pDavVersion){
    fDavVersion = pDavVersion;
  }
  
  /**
   * Only headers are added: no status is set and no body is written.
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    pResponse.addHeader("Cache-Control", "no-cache" );
    pResponse.addHeader("Expires", "0" );
    pResponse.addHeader("Content-Type", "text/plain" );
    pResponse.addHeader("DAV", fDavVersion);
    // The cache is rebuilt lazily here, after construction or after any setter has cleared it.
    if(fAllow == null) xBuildAllow();
    pResponse.addHeader("Allow", fAllow);
    pResponse.addHeader("MS-Author-Via", "DAV");
    if(sTrace.hIsActive()) HLogMgr.hPublishTrace("Options response - DAV : "+fDavVersion+"  - Allow : "+fAllow);
  }
  
  /**
   * Methods are appended in the fixed order below, not in field order. With all defaults the
   * result is "OPTIONS,GET,TRACE,HEAD,POST,DELETE,PROPFIND,PROPPATCH,COPY,MOVE,PUT,MKCOL".
   */
  protected void xBuildAllow(){
    StringBuffer vBuf = new StringBuffer(100);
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
    // Drops the trailing comma. When no flag is set, nothing is trimmed and fAllow becomes an
    // empty value.
    if(vBuf.length() > 0) vBuf.setLength(vBuf.length() - 1);
    fAllow = vBuf.toString();
  }
  
  public WResultatOptions hClone(){
    try {
      // The class implements Cloneable, so Object.clone makes a field-by-field copy, and flag
      // changes on the copy leave the original untouched. Null is returned only if clone throws.
      return (WResultatOptions)clone();
    } catch (Exception e) {
    }
    return null;
  }
  
  public String hGetDavVersion() {
    return fDavVersion;
  }
  /**
   * Does not clear fAllow, because the DAV header is sent separately from the Allow list.
   */
  public WResultatOptions hSetDavVersion(String davVersion) {
    fDavVersion = davVersion;
    return this;
  }
  
  public String hGetContentLocation(){
    return fContentLocation;
  }
  public WResultatOptions hSetContentLocation(String pContentLocation){
    fContentLocation = pContentLocation;
    return this;
  }
  
  public boolean hIsCOPY() {
    return fCOPY;
  }
  public boolean hIsDELETE() {
    return fDELETE;
  }
  public boolean hIsGET() {
    return fGET;
  }
  public boolean hIsHEAD() {
    return fHEAD;
  }
  public boolean hIsLOCK() {
    return fLOCK;
  }
  public boolean hIsMKCOL() {
    return fMKCOL;
  }
  public boolean hIsMOVE() {
    return fMOVE;
  }
  public boolean hIsOPTIONS() {
    return fOPTIONS;
  }
  public boolean hIsPOST() {
    return fPOST;
  }
  public boolean hIsPROPFIND() {
    return fPROPFIND;
  }
  public boolean hIsPROPPATCH() {
    return fPROPPATCH;
  }
  public boolean hIsPUT() {
    return fPUT;
  }
  public boolean hIsTRACE() {
    return fTRACE;
  }
  public boolean hIsUNLOCK() {
    return fUNLOCK;
  }
  public WResultatOptions hSetCOPY(boolean pB) {
    // Clearing the cache first keeps Allow in step with the flags. A subclass that writes a flag
    // field directly must also null fAllow, or a stale list is sent.
    fAllow = null;
    fCOPY = pB;
    return this;
  }
  public WResultatOptions hSetDELETE(boolean pB) {
    fAllow = null;
    fDELETE = pB;
    return this;
  }
  public WResultatOptions hSetGET(boolean pB) {
    fAllow = null;
    fGET = pB;
    return this;
  }
  public WResultatOptions hSetHEAD(boolean pB) {
    fAllow = null;
    fHEAD = pB;
    return this;
  }
  public WResultatOptions hSetLOCK(boolean pB) {
    fAllow = null;
    fLOCK = pB;
    return this;
  }
  public WResultatOptions hSetMKCOL(boolean pB) {
    fAllow = null;
    fMKCOL = pB;
    return this;
  }
  public WResultatOptions hSetMOVE(boolean pB) {
    fAllow = null;
    fMOVE = pB;
    return this;
  }
  public WResultatOptions hSetOPTIONS(boolean pB) {
    fAllow = null;
    fOPTIONS = pB;
    return this;
  }
  public WResultatOptions hSetPOST(boolean pB) {
    fAllow = null;
    fPOST = pB;
    return this;
  }
  public WResultatOptions hSetPROPFIND(boolean pB) {
    fAllow = null;
    fPROPFIND = pB;
    return this;
  }
  public WResultatOptions hSetPROPPATCH(boolean pB) {
    fAllow = null;
    fPROPPATCH = pB;
    return this;
  }
  public WResultatOptions hSetPUT(boolean pB) {
    fAllow = null;
    fPUT = pB;
    return this;
  }
  public WResultatOptions hSetTRACE(boolean pB) {
    fAllow = null;
    fTRACE = pB;
    return this;
  }
  public WResultatOptions hSetUNLOCK(boolean pB) {
    fAllow = null;
    fUNLOCK = pB;
    return this;
  }
  
  /* ************************************************************************
   * Configuration de la ressource qui n'existe pas
   * - Initialise une ressource qui n'existe pas et qui peut être created dans certaines conditions.
   * - La méthode peut être surchargée afin de rajouter des options complets, car par défaut
   *   elle met COPY, DELETE, GET, HEAD, MOVE, PROPFIND, PROPPATCH et TRACE à false.
   */
  public WResultatOptions hUpdateForNullRessource() {
    // LOCK, UNLOCK and POST keep their previous values. With the default flags, Allow becomes
    // "OPTIONS,POST,PUT,MKCOL".
    fAllow = null;
    this.fCOPY = false;
    this.fDELETE = false;
    this.fGET = false;
    this.fHEAD = false;
    this.fMKCOL = true;
    this.fMOVE = false;
    this.fOPTIONS = true;
    this.fPROPFIND = false;
    this.fPROPPATCH = false;
    this.fPUT = true;
    this.fTRACE = false;
    return this;
  }
  
}
