package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IContextualServiceProvider;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.IReaderParamsQS;
import eu.velvevo.core.execframe.IExecFrame;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base des dialogues de service (successeur de com.velvevo.m.co.service.HSDialog et
 * com.velvevo.m.co.dialog.HDialogBase) : action, paramètre, contexte, pile d'exécution et
 * enchaînement des dialogues. Les sous-classes donnent l'action par défaut, leur lecteur et leur
 * émetteur (getParamsInitializer / getDialogResult) et traitent leurs actions dans xExecuteDialog().
 */
public abstract class SvcDialogBase implements ISvcDialog {

  public static final String CDACTION_GoTo = "GoTo";

  protected IService fService = null;

  /** Contexte d'exécution ; null tant qu'aucun ne lui est donné. */
  protected IContext fContext = null;

  protected String fCdAction = null;

  protected String fParam = null;

  /** Pile d'exécution (agents en cours de calcul...). */
  protected ArrayList<Object> fExecStack = null;

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  @Override
  public IService getService() {
    return fService;
  }

  @Override
  public IWUnivers getUniverse() {
    return fService.getUniverse();
  }

  @Override
  public IContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(IContext pContext) {
    fContext = pContext;
  }

  /**
   * @return l'utilisateur du contexte, ou à défaut l'utilisateur courant du thread.
   */
  public IUser getContextUser() {
    IUser vUser = fContext != null ? fContext.getContextUser() : null;
    return vUser != null ? vUser : ThreadUser.getUser();
  }

  @Override
  public String getCdAction() {
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    // Un code vide vaut absence de code : getCdAction rend alors l'action par défaut.
    fCdAction = (pCdAction != null && pCdAction.length() > 0) ? pCdAction : null;
  }

  @Override
  public String getParam() {
    return fParam;
  }

  @Override
  public void setParam(String pParam) {
    fParam = pParam;
  }

  /**
   * Par défaut, aucun lecteur : seuls cdaction et param sont lus.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return null;
  }

  /**
   * Suit la chaîne : un dialogue qui passe la main à un autre l'exécute à son tour.
   */
  @Override
  public IDialog executeDialog() throws Exception {
    IDialog vResult = xExecuteDialog();
    if (vResult != this && vResult != null) vResult = vResult.executeDialog();
    return vResult;
  }

  /**
   * Action par défaut du dialogue (quand aucune n'est fixée).
   */
  protected abstract String getDefaultCdAction();

  /**
   * Traitement des actions : seule l'action "GoTo" (vers le dialogue d'url getParam()) est traitée
   * ici ; toute autre action rend ce dialogue.
   */
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_GoTo.equals(getCdAction())) return goToDialog(getParam());
    return this;
  }

  /**
   * Url : [/]u/codeService[?qs] pour un service de l'univers, [/]ancre/idContexte/codeService[?qs]
   * pour un service d'un fournisseur contextuel. La queryString donne cdaction, param et les
   * paramètres lus par l'initialiseur IReaderParamsQS du nouveau dialogue.
   */
  @Override
  public IDialog goToDialog(String pUrl) throws Exception {
    return goToSvcDialog(this, pUrl);
  }

  /**
   * Dialogue du service désigné par pUrl (forme de goToDialog), dans le contexte de pFrom.
   */
  public static ISvcDialog goToSvcDialog(IDialog pFrom, String pUrl) throws Exception {
    String vPath = pUrl;
    String vQueryString = null;
    int vPos = pUrl.indexOf('?');
    if (vPos >= 0) {
      vQueryString = pUrl.substring(vPos + 1);
      vPath = pUrl.substring(0, vPos);
    }
    if (vPath.startsWith("/")) vPath = vPath.substring(1);
    int vIdx = vPath.indexOf('/');
    if (vIdx < 0) throw LogMgr.newException("Url '%s' is malformed : the service anchor is missing.", pUrl);
    String vAnchor = vPath.substring(0, vIdx);
    String vRest = vPath.substring(vIdx + 1);
    IService vService;
    if ("u".equals(vAnchor)) {
      vService = pFrom.getUniverse().getService(vRest);
    } else {
      IContextualServiceProvider vCtxProv = pFrom.getUniverse().getContextualServiceProvider(vAnchor);
      if (vCtxProv == null) throw LogMgr.newException("Svc anchor '%s' defined in url '%s' is unknown.", vAnchor, pUrl);
      vIdx = vRest.indexOf('/');
      if (vIdx < 0) throw LogMgr.newException("Url '%s' is malformed : the context id is missing.", pUrl);
      IServiceProvider vSvcProv = vCtxProv.getServiceProvider(vRest.substring(0, vIdx));
      if (vSvcProv == null) throw LogMgr.newException("Context id '%s' defined in url '%s' is unknown.", vRest.substring(0, vIdx), pUrl);
      vService = vSvcProv.getService(vRest.substring(vIdx + 1));
    }
    if (vService == null) throw LogMgr.newException("Url '%s' does not point to any service.", pUrl);
    ISvcDialog vDialog = vService.newDialog();
    vDialog.setContext(pFrom.getContext());
    if (vQueryString != null) xInitDialogFromQueryString(vDialog, vQueryString);
    return vDialog;
  }

  /**
   * cdaction et param sont lus dans la queryString ; les autres paramètres sont transmis à
   * l'initialiseur du dialogue s'il est un IReaderParamsQS.
   */
  public static void xInitDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    Map vMap = HParamsQueryString.hParseQueryString(pQueryString);
    String[] vValues = (String[]) vMap.get("cdaction");
    if (vValues != null && vValues.length > 0) pDialog.setCdAction(vValues[0]);
    vValues = (String[]) vMap.get("param");
    if (vValues != null && vValues.length > 0) pDialog.setParam(vValues[0]);
    Object vInit = pDialog.getParamsInitializer(null);
    if (vInit instanceof IReaderParamsQS) ((IReaderParamsQS) vInit).initDialogFromMap(pDialog, vMap);
  }

  @Override
  public void execStackPush(Object pObject) {
    if (fExecStack == null) fExecStack = new ArrayList<Object>();
    fExecStack.add(pObject);
  }

  @Override
  public Object execStackPop() {
    return fExecStack.remove(fExecStack.size() - 1);
  }

  @Override
  public String toString() {
    return "Dialog of service=[" + fService + "]; Class=" + getClass().getName();
  }
}
