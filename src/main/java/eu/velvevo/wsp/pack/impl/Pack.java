/*
 * Holds one pack's state: its id, install status, the worst error so far, install date, title,
 * resources with optional source URLs, and workspace type definitions. The parser in this document
 * fills it through the setters and add methods, and readers use the IPack getters and writeJson.
 * Errors only escalate through setErrorIfHigher. setFrameworkCompat checks the declared versions
 * against the running framework and against the owning manager's minimum pack version.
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

  /**
   * manager qui encapsule ce pack
   */
  protected PackMgr                    fPackMgr;
  /**
   * Id du pack
   */
  protected String                     fId;

  protected InstallStatus              fInstallStatus;
  /**
   * Starts at noError, level 0. setErrorIfHigher only replaces it with a higher level, so it keeps
   * the worst error reported.
   */
  protected ErrorPack                  fError                   = ErrorPack.noError;
  /**
   * The -1 default makes isSystemPack true until setInstallDate stores another value.
   */
  protected long                       fInstallDate             = -1;
  /**
   * Titre du pack
   */
  protected String                     fTitlePack               = null;
  protected List<IRes>                 fResList                 = new ArrayList<IRes>(12);
  // Url source des IRes qui en déclarent une
  protected IdentityHashMap<IRes, String> fSourceUrlRes        = new IdentityHashMap<IRes, String>(12);
  protected List<IWspTypeDef>          fWspTypeDefList          = new ArrayList<IWspTypeDef>(3);

  // --- Compatibilité Framework et Serveur
  protected ScVersion                  fMinServerVersion;
  /**
   * Both versions stay null until setFrameworkCompat runs, which is why writeJson checks them for
   * null.
   */
  protected ScVersion                  fFrameworkPackVersion;

  /**
   * The manager must not be null if setFrameworkCompat will be called, since that method asks it
   * for the minimum pack version.
   */
  public Pack(String pId, PackMgr pPackMgr, InstallStatus pInitialInstallStatus) {
    fId = pId;
    fPackMgr = pPackMgr;
    fInstallStatus = pInitialInstallStatus;
  }

  @Override
  public String getIdPack() {
    return fId;
  }

  @Override
  public InstallStatus getInstallStatus() {
    return fInstallStatus;
  }

  @Override
  public ErrorPack getError() {
    return fError;
  }

  @Override
  public long getInstallDate() {
    return fInstallDate;
  }

  @Override
  public String getTitlePack() {
    return fTitlePack;
  }

  @Override
  public boolean isSystemPack() {
    // Only -1 marks a system pack. An install date of 0 counts as installed, though writeJson
    // omits it.
    return fInstallDate == -1;
  }

  @Override
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pList) {
    // With null, callers get a read-only view of the internal list; otherwise the entries are
    // appended to their list, keeping what it already held.
    if (pList == null)
      return Collections.unmodifiableList(fWspTypeDefList);
    pList.addAll(fWspTypeDefList);
    return pList;
  }

  @Override
  public List<IRes> listRes(List<IRes> pList) {
    if (pList == null)
      return Collections.unmodifiableList(fResList);
    pList.addAll(fResList);
    return pList;
  }

  @Override
  public ScVersion getFrameworkPackVersion() {
    return fFrameworkPackVersion;
  }

  @Override
  public ScVersion getMinServerVersion() {
    return fMinServerVersion;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("id").valString(fId);
    pJson.key("installStatus").valString(fInstallStatus.name());
    if (fError != ErrorPack.noError)
      pJson.key("error").valString(fError.name());
    // Pending packs stop after id, status and error. Example: a pending pack with malformedPack
    // writes only id, installStatus installPending and error malformedPack.
    if (fInstallStatus != InstallStatus.installPending) {
      if (isSystemPack())
        pJson.key("system").valBoolean(true);
      if (fInstallDate > 0)
        pJson.key("installDate").valNumber(fInstallDate);
      pJson.key("title").valString(fTitlePack);

      // Only type definitions are serialized here; resources and their source URLs are not
      // written.
      pJson.key("wspTypeDef").startArray();
      for (IWspTypeDef vWspTypeDef : fWspTypeDefList) {
        vWspTypeDef.writeJson(pJson);
      }
      pJson.endArray();
      // The framework object is always written, and is empty when neither version was set.
      pJson.key("framework").startObject();
      if (fFrameworkPackVersion != null)
        pJson.key("version").valString(fFrameworkPackVersion);
      if (fMinServerVersion != null)
        pJson.key("minServerVersion").valString(fMinServerVersion);
      pJson.endObject();
    }
    pJson.endObject();
  }

  public void setInstallDate(long pInstallDate) {
    fInstallDate = pInstallDate;
  }

  public void setTitlePack(String pTitlePack) {
    fTitlePack = pTitlePack;
  }

  public void setInstallStatus(InstallStatus pInstallStatus) {
    fInstallStatus = pInstallStatus;
  }

  public void setError(ErrorPack pErrorPack) {
    fError = pErrorPack;
  }

  /**
   * Example: holding versionPackUnknown (110), passing versionServerOutdated (150) replaces it,
   * while passing noError (0) keeps 110. On equal levels the current value stays.
   */
  public void setErrorIfHigher(ErrorPack pErrorPack) {
    fError = ErrorPack.getHigherError(fError, pErrorPack);
  }

  public void addWspTypeDef(IWspTypeDef pWspTypeDef) {
    fWspTypeDefList.add(pWspTypeDef);
  }

  public void addRes(IRes pRes, String pSourceUrl) {
    fResList.add(pRes);
    if (pSourceUrl != null)
      fSourceUrlRes.put(pRes, pSourceUrl);
  }

  /**
   * pMinServerVersion must be non-null, as its isUndefined is called. Example: a framework at 4.0
   * with minServerVersion 4.1 gives versionServerOutdated (150), and a later
   * versionFrameworkPackOutdated (120) cannot replace it.
   */
  public void setFrameworkCompat(ScVersion pFrameworkPackVersion, ScVersion pMinServerVersion) {
    fFrameworkPackVersion = pFrameworkPackVersion;
    fMinServerVersion = pMinServerVersion;
    ScVersion vFramerwork = ScFramework.getFrameworkVersion();
    if (!vFramerwork.isUndefined() && !fMinServerVersion.isUndefined() && vFramerwork.compareTo(fMinServerVersion) < 0) {
      setErrorIfHigher(ErrorPack.versionServerOutdated);
    }
    // If the manager's minimum is undefined, this check is skipped. Otherwise an undefined or
    // lower pack version both yield versionFrameworkPackOutdated (120).
    ScVersion vMinPackForServer = fPackMgr.getMinFramworkPackVersion();
    if (!vMinPackForServer.isUndefined()) {
      if (fFrameworkPackVersion.isUndefined()) {
        setErrorIfHigher(ErrorPack.versionFrameworkPackOutdated);
      } else if (fFrameworkPackVersion.compareTo(vMinPackForServer) < 0) {
        setErrorIfHigher(ErrorPack.versionFrameworkPackOutdated);
      }
    }
  }

}
