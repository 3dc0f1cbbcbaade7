/*
 * Answers two actions on the resource key given as the dialog parameter: GetIndex collects every
 * resource with that key, while GetBrick keeps the first one whose language and version match the
 * lang and version parameters. Both read the resources of all packs listed by the repository's
 * pack manager. Failures are stored in the inherited error field instead of being thrown, so
 * callers read getError() after the dialog returns. Any other action is handed to the superclass.
 */
package eu.velvevo.wsp.service.brick;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.service.SvcWspDialogBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue du fournisseur de briques ; param : la clé des ressources.
 * <ul>
 * <li>GetIndex : les ressources de cette clé (getListRes) ;</li>
 * <li>GetBrick : la ressource de cette clé, de version paramVersion et de langue paramLang (getRes, null si aucune).</li>
 * </ul>
 * Les ressources sont celles des packs installés du repository.
 */
public class SvcBrickProviderDialog extends SvcWspDialogBase {

  public static final String CDACTION_GetIndex = "GetIndex";
  public static final String CDACTION_GetBrick = "GetBrick";

  public static String sParamsInit = "SvcBrickProviderReader";
  public static String sDialogResult = "SvcBrickProviderSender";

  protected String fParamVersion = null;
  protected String fParamLang = null;

  protected IRes fRes = null;
  protected List<IRes> fListRes = new ArrayList<IRes>();

  public SvcBrickProviderDialog(IService pService) {
    super(pService);
  }

  public void setParamVersion(String pVersion) {
    fParamVersion = pVersion;
  }

  public void setParamLang(String pLang) {
    fParamLang = pLang;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetIndex;
  }

  public IRes getRes() {
    return fRes;
  }

  public List<IRes> getListRes() {
    return fListRes;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    boolean vGetBrick = CDACTION_GetBrick.equals(vCdAction);
    // Only GetBrick and GetIndex are handled here; every other action goes to the superclass
    // unchanged.
    if (!vGetBrick && !CDACTION_GetIndex.equals(vCdAction)) return super.xExecuteDialog();
    try {
      String vKey = getParam();
      // An empty key is refused like a null one, before the pack manager is touched, leaving fRes
      // null and fListRes empty.
      if (vKey == null || vKey.length() == 0) {
        fError = new LogMsg("Brick key is missing.");
        return this;
      }
      IPackMgr vPackMgr = xGetRepository().getPackMgr();
      if (vPackMgr == null) {
        fError = new LogMsg("No pack manager in this repository.");
        return this;
      }
      // The version is parsed only for GetBrick; for GetIndex it stays null and is never read.
      ScVersion vVersion = vGetBrick ? new ScVersion(fParamVersion) : null;
      // A null lang parameter and a null resource language are both treated as "", so a GetBrick
      // without lang matches only resources with no language or an empty one.
      String vLang = fParamLang != null ? fParamLang : "";
      List<IRes> vAllRes = new ArrayList<IRes>();
      // All packs append their resources to one shared list, and the key filter runs afterwards
      // over that whole list.
      for (IPack vPack : vPackMgr.listAllPacks(new ArrayList<IPack>())) {
        vPack.listRes(vAllRes);
      }
      for (IRes vRes : vAllRes) {
        if (!vKey.equals(vRes.getKey())) continue;
        if (vGetBrick) {
          String vResLang = vRes.getLang() != null ? vRes.getLang() : "";
          // Example: lang "fr" and version "1.2" select the first resource of this key with lang
          // "fr" and an equal version; the break ignores any later match.
          if (vResLang.equals(vLang) && vVersion.equals(vRes.getVersion())) {
            fRes = vRes;
            break;
          }
        } else {
          fListRes.add(vRes);
        }
      }
    } catch (Exception e) {
      // Any failure during listing or matching is kept as the dialog error, and the partial
      // results stay in place.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
