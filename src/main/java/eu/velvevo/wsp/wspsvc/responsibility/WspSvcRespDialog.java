/*
 * Runs a list of RespActionBase actions on the responsibility aspect of each node named by ref URI
 * in the service's workspace. Actions are queued with addParamAction and applied in that order,
 * one node after another. Each node is resolved from the workspace root and permission-checked
 * under enhanced security, and it must carry an IRespAspect.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.service.SvcWspDialogBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Applique les actions sur les responsabilités (addParamAction) à chacun des noeuds refUris de l'atelier du service
 * (action Update, par défaut). Le traitement s'arrête au premier échec, l'erreur est dans getError().
 */
public class WspSvcRespDialog extends SvcWspDialogBase {

  public static final String CDACTION_Update = "Update";

  public static String sParamsInit = "WspSvcRespReader";
  public static String sDialogResult = "WspSvcRespSender";

  protected List<String> fParamRefUris = null;
  /**
   * Starts empty, so with URIs but no actions each node is still resolved and checked but left
   * unchanged.
   */
  protected List<RespActionBase> fParamActions = new ArrayList<RespActionBase>();

  public WspSvcRespDialog(WspSvcResp pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void addParamAction(RespActionBase pAction) {
    fParamActions.add(pAction);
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
    return CDACTION_Update;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // A null action code is handled as Update, and any other code goes to the base dialog.
    if (vCdAction != null && !CDACTION_Update.equals(vCdAction)) return super.xExecuteDialog();
    try {
      IHWorkspace vWsp = ((WspSvcResp) fService).getWorkspace();
      // With no URIs nothing happens, and no error is set.
      if (fParamRefUris == null) return this;
      ISrcNode vRootWsp = vWsp.findNodeByUri("");
      for (String vRefUri : fParamRefUris) {
        ISrcNode vNode = xExistingNode(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri), vRefUri);
        // Returns at the first missing node, and nodes earlier in the list keep the changes
        // already made.
        if (vNode == null) return this;
        if (ScSecurity.isEnhancedSecurity()) vWsp.checkPermission(Node_Perms.write_node_setMeta, vNode);
        IRespAspect vResps = vNode.getAspect(IRespAspect.TYPE);
        // Throws, so the catch below records the error and processing stops at this node.
        if (vResps == null) throw LogMgr.newException("Node '%s' has no responsibilities.", vRefUri);
        for (RespActionBase vAction : fParamActions) {
          // All actions work on the same aspect in turn, so a later action sees earlier changes.
          // For example, RespActionUpdateUser removing "r" followed by RespActionUpdateResp adding
          // "r" leaves "r" held.
          vAction.execute(vResps);
        }
      }
    } catch (Exception e) {
      // Every failure, from the permission check or an action, ends in fError rather than
      // propagating.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
