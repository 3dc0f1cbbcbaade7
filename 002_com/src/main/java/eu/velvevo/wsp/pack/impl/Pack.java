/*
 * Holds the mutable state of one pack, filled in by PackContentHandler while the pack descriptor
 * is parsed, then read through the IPack getters or written as JSON. The error field only moves
 * upward through setErrorIfHigher, so parsing steps that each detect a problem keep the most
 * severe one. An install date of -1, the default, marks a system pack. Lists handed out without a
 * caller list are read-only views of the live lists.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

public class Pack implements IPack {
  protected PackMgr fPackMgr;

  protected String fId;

  protected IPack.InstallStatus fInstallStatus;
  protected IPack.ErrorPack fError = IPack.ErrorPack.noError;
  /**
   * Stays -1 until setInstallDate is called; isSystemPack tests exactly this value.
   */
  protected long fInstallDate = -1;
  protected String fTitlePack = null;
  
  protected List<IRes> fResList = new ArrayList<IRes>(12);
  /**
   * Keyed by object identity, so two equal but distinct resources keep separate URLs; resources
   * added with a null URL get no entry.
   */
  protected IdentityHashMap<IRes, String> fSourceUrlRes = new IdentityHashMap<IRes, String>(12);
  
  protected List<IWspTypeDef> fWspTypeDefList = new ArrayList<IWspTypeDef>(3);
  
  protected ScVersion fFrameworkOptimalVersion;
  protected ScVersion fFrameworkMinVersion;
  protected ScVersion fFrameworkMaxVersion;
  
  public Pack(String pId, PackMgr pPackMgr, IPack.InstallStatus pInitialInstallStatus) {
    fId = pId;
    fPackMgr = pPackMgr;
    fInstallStatus = pInitialInstallStatus;
  }

  @Override
  public String getIdPack() {return fId;}

  @Override
  public IPack.InstallStatus getInstallStatus() {return fInstallStatus;}
  
  @Override
  public ErrorPack getError() {return fError;}

  @Override
  public long getInstallDate() {return fInstallDate;}
  
  @Override
  public String getTitlePack() {return fTitlePack;}
  
  @Override
  public boolean isSystemPack() {return fInstallDate == -1;}

  @Override
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pList) {
    // With null, returns an unmodifiable view that also shows later additions; otherwise appends
    // to the caller's list and returns that same list.
    if(pList == null) {return Collections.unmodifiableList(fWspTypeDefList);}
    pList.addAll(fWspTypeDefList);
    return pList;
  }
  

  @Override
  public List<IRes> listRes(List<IRes> pList) {
    // Same contract as listWspTypeDef: a read-only live view on null, else the resources are
    // appended into pList.
    if(pList == null) {return Collections.unmodifiableList(fResList);}
    pList.addAll(fResList);
    return pList;
  }
  
  @Override
  public ScVersion getFrameworkOptimalVersion() {return fFrameworkOptimalVersion;}
  
  @Override
  public ScVersion getFrameworkMaxVersion() {return fFrameworkMaxVersion;}
  
  @Override
  public ScVersion getFrameworkMinVersion() {return fFrameworkMinVersion;}

  @Override
  @SuppressWarnings("resource")
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("id").valString(fId);
    pJson.key("installStatus").valString(fInstallStatus.name());
    if(fError != IPack.ErrorPack.noError){pJson.key("error").valString(fError.name());}
    // A pending pack reports only id, status and error; title, definitions and framework bounds
    // are written once it is installed or has failed.
    if(fInstallStatus != IPack.InstallStatus.installPending) {
      if(isSystemPack()){pJson.key("system").valBoolean(true);}
      // A zero date is omitted, as is the -1 of a system pack, which is flagged by the system key
      // instead.
      if(fInstallDate > 0) {pJson.key("installDate").valNumber(fInstallDate);}
      pJson.key("title").valString(fTitlePack);
      pJson.key("wspTypeDef").startArray();
      for(IWspTypeDef vWspTypeDef : fWspTypeDefList) {
        vWspTypeDef.writeJson(pJson);
      }
      pJson.endArray();
      pJson.key("framework").startObject();
      if(fFrameworkOptimalVersion != null){pJson.key("optimal").valString(fFrameworkOptimalVersion);}
      if(fFrameworkMaxVersion != null){pJson.key("max").valString(fFrameworkMaxVersion);}
      if(fFrameworkMinVersion != null){pJson.key("min").valString(fFrameworkMinVersion);}
      pJson.endObject();
    }
    pJson.endObject();
  }
  
  // Les setters "privé" a utiliser pour modifier l'état du pack
  public void setInstallDate(long pInstallDate) {this.fInstallDate = pInstallDate;}
  
  public void setTitlePack(String pTitlePack) {this.fTitlePack = pTitlePack;}

  public void setInstallStatus(IPack.InstallStatus pInstallStatus){this.fInstallStatus = pInstallStatus;}
  
  public void setError(IPack.ErrorPack pErrorPack){this.fError = pErrorPack;}
  
  /**
   * Never lowers the error: a current versionFrameworkMismatch (150) given versionFrameworkLower
   * (10) stays at 150.
   */
  public void setErrorIfHigher(IPack.ErrorPack pErrorPack) {fError = IPack.ErrorPack.getHigherError(fError, pErrorPack);}
  
  public void addWspTypeDef(IWspTypeDef pWspTypeDef) {fWspTypeDefList.add(pWspTypeDef);}
  
  public void addRes(IRes pRes, String pSourceUrl) {
    fResList.add(pRes);
    if(pSourceUrl != null) {fSourceUrlRes.put(pRes, pSourceUrl);}
  }
  
  /**
   * Argument order is optimal, max, min; the bounds are stored even when the check below raises an
   * error.
   */
  public void setFrameworkCompat(ScVersion pOptimalVersion, ScVersion pMaxVersion, ScVersion pMinVersion){
    // On mémorise les valeurs
    fFrameworkOptimalVersion = pOptimalVersion;
    fFrameworkMaxVersion = pMaxVersion;
    fFrameworkMinVersion = pMinVersion;
    // On vérifie la compatibilité avec la version du framework courant.
    ScVersion vFramerwork = ScFramework.getFrameworkVersion();
    // With no known running framework version, the bounds are kept but no compatibility error is
    // raised.
    if(vFramerwork.isUndefined()) {return;}
    // Outside the max/min range is fatal (level 150); inside the range but older than the optimal
    // version is only a warning (level 10).
    if(!vFramerwork.isContainedIn(fFrameworkMaxVersion, fFrameworkMinVersion)) {setErrorIfHigher(IPack.ErrorPack.versionFrameworkMismatch);}
    else if(vFramerwork.compareTo(fFrameworkOptimalVersion) < 0) {setErrorIfHigher(IPack.ErrorPack.versionFrameworkLower);}
  }
  
}
