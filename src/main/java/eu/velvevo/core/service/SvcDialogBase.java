package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IContextualServiceProvider;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.DialogBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.IReaderParamsQS;

import java.util.Map;

/**
 * Base des dialogues de service (successeur de com.velvevo.m.co.service.HSDialog et
 * com.velvevo.m.co.dialog.HDialogBase) : le service, l'utilisateur du contexte et l'url des dialogues (goToDialog) ;
 * action, paramètre, contexte, pile d'exécution et enchaînement dans DialogBase. Les sous-classes donnent l'action par
 * défaut, leur lecteur et leur émetteur (getParamsInitializer / getDialogResult) et traitent leurs actions dans
 * xExecuteDialog().
 */
public abstract class SvcDialogBase extends DialogBase implements ISvcDialog {

  protected IService fService = null;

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

  /**
   * @return l'utilisateur du contexte, ou à défaut l'utilisateur courant du thread.
   */
  public IUser getContextUser() {
    // The context user takes precedence. The thread user is the fallback when there is no context
    // or it has no user.
    IUser vUser = fContext != null ? fContext.getContextUser() : null;
    return vUser != null ? vUser : ThreadUser.getUser();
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
    // Example: "/ws/abc/edit?cdaction=save" gives the path "ws/abc/edit", the anchor "ws", the
    // context id "abc", the service "edit" and the query string "cdaction=save".
    String vPath = pUrl;
    String vQueryString = null;
    // Splits at the first '?'. Later '?' characters stay in the query string.
    int vPos = pUrl.indexOf('?');
    if (vPos >= 0) {
      vQueryString = pUrl.substring(vPos + 1);
      vPath = pUrl.substring(0, vPos);
    }
    // Only one leading slash is removed.
    if (vPath.startsWith("/")) vPath = vPath.substring(1);
    int vIdx = vPath.indexOf('/');
    if (vIdx < 0) throw LogMgr.newException("Url '%s' is malformed : the service anchor is missing.", pUrl);
    String vAnchor = vPath.substring(0, vIdx);
    String vRest = vPath.substring(vIdx + 1);
    IService vService;
    if ("u".equals(vAnchor)) {
      // Everything after "u/" is the service code, slashes included.
      vService = pFrom.getUniverse().getService(vRest);
    } else {
      IContextualServiceProvider vCtxProv = pFrom.getUniverse().getContextualServiceProvider(vAnchor);
      if (vCtxProv == null) throw LogMgr.newException("Svc anchor '%s' defined in url '%s' is unknown.", vAnchor, pUrl);
      vIdx = vRest.indexOf('/');
      if (vIdx < 0) throw LogMgr.newException("Url '%s' is malformed : the context id is missing.", pUrl);
      IServiceProvider vSvcProv = vCtxProv.getServiceProvider(vRest.substring(0, vIdx));
      if (vSvcProv == null) throw LogMgr.newException("Context id '%s' defined in url '%s' is unknown.", vRest.substring(0, vIdx), pUrl);
      // Everything after the context id is the service code, slashes included.
      vService = vSvcProv.getService(vRest.substring(vIdx + 1));
    }
    if (vService == null) throw LogMgr.newException("Url '%s' does not point to any service.", pUrl);
    ISvcDialog vDialog = vService.newDialog();
    // The new dialog shares the context of pFrom rather than getting its own.
    vDialog.setContext(pFrom.getContext());
    // Parameters are applied after the context is set, so the initializer can already use it.
    if (vQueryString != null) xInitDialogFromQueryString(vDialog, vQueryString);
    return vDialog;
  }

  /**
   * cdaction et param sont lus dans la queryString ; les autres paramètres sont transmis à
   * l'initialiseur du dialogue s'il est un IReaderParamsQS.
   */
  public static void xInitDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    Map vMap = HParamsQueryString.hParseQueryString(pQueryString);
    // Only the first value of a repeated cdaction or param is used.
    String[] vValues = (String[]) vMap.get("cdaction");
    if (vValues != null && vValues.length > 0) pDialog.setCdAction(vValues[0]);
    vValues = (String[]) vMap.get("param");
    if (vValues != null && vValues.length > 0) pDialog.setParam(vValues[0]);
    Object vInit = pDialog.getParamsInitializer(null);
    // The initializer receives the whole map, cdaction and param included.
    if (vInit instanceof IReaderParamsQS) ((IReaderParamsQS) vInit).initDialogFromMap(pDialog, vMap);
  }

  @Override
  public String toString() {
    return "Dialog of service=[" + fService + "]; Class=" + getClass().getName();
  }
}
