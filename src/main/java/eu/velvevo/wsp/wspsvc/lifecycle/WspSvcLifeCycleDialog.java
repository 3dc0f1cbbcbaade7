/*
 * Applies one life-cycle transition of the WspSvcLifeCycle service to a list of nodes in that
 * service's workspace. The caller sets the transition code and the ref URIs, then runs the dialog.
 * Each URI is resolved from the workspace root to its IWspSrc aspect and permission-checked under
 * enhanced security. The life cycle then picks the transition for that node and the context user,
 * and it is executed. Any other action code goes to the base dialog.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.service.SvcWspDialogBase;

import java.util.List;

/**
 * Exécute la transition codeTransition du cycle de vie du service sur les noeuds refUris de l'atelier du service. Chaque
 * noeud doit satisfaire les préconditions de la transition pour l'utilisateur du dialogue ; le traitement s'arrête au
 * premier échec (les noeuds précédents gardent leur nouvel état), l'erreur est dans getError().
 */
public class WspSvcLifeCycleDialog extends SvcWspDialogBase {

  /**
   * getDefaultCdAction returns this code, and xExecuteDialog treats it and a null action code the
   * same way.
   */
  public static final String CDACTION_ExecTransition = "ExecTransition";

  /**
   * These static, non-final strings are returned as initializer and result for every instance, so
   * reassigning one changes every dialog.
   */
  public static String sParamsInit = "WspSvcLifeCyleReader";
  public static String sDialogResult = "WspSvcLifeCyleSender";

  protected List<String> fParamRefUris = null;
  protected String fParamCodeTransition = null;

  public WspSvcLifeCycleDialog(WspSvcLifeCycle pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamCodeTransition(String pCodeTransition) {
    fParamCodeTransition = pCodeTransition;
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
    return CDACTION_ExecTransition;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Only a null action code or ExecTransition reaches the transition loop.
    if (vCdAction != null && !CDACTION_ExecTransition.equals(vCdAction)) return super.xExecuteDialog();
    try {
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle) fService;
      IHWorkspace vWsp = vSvc.getWorkspace();
      // The code is checked before the URIs, so a missing code is an error even when no URIs are
      // given.
      if (fParamCodeTransition == null) {
        fError = new LogMsg("Parameter codeTransition is missing.");
        return this;
      }
      // With no URIs there is nothing to do, and no error is set.
      if (fParamRefUris == null) return this;
      ISrcNode vRootWsp = vWsp.findNodeByUri("");
      for (String vRefUri : fParamRefUris) {
        ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri);
        IWspSrc vWspSrc = xExistingNode(vNode != null ? vNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE) : null, vRefUri);
        // A null result ends the whole dialog at this node, and nodes earlier in the list keep the
        // transition already applied.
        if (vWspSrc == null) return this;
        if (ScSecurity.isEnhancedSecurity()) vWsp.checkPermission(Node_Perms.write_node_setMeta, vWspSrc);
        // The lookup depends on the node and the user, so the same code can apply to one node and
        // not another. A null transition throws, and the catch below turns that into fError.
        ILcTransition vTransition = vSvc.getLifeCycle().getTransition(vWspSrc, fParamCodeTransition, getContextUser());
        if (vTransition == null) throw LogMgr.newException("Life cycle transition '%s' is not applicable to '%s'.", fParamCodeTransition, vRefUri);
        vTransition.executeTransition(vWspSrc, getContextUser());
      }
    } catch (Exception e) {
      // Every exception, including a failed permission check, becomes fError, and the dialog still
      // returns itself instead of throwing.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
