/*
 * Applies an override action to derived-space nodes of the workspace named by the dialog
 * parameter: DeleteOverride drops each node's overriding content, and MarkOverrideDone marks
 * changes to the default content as taken into account. All refUris are resolved before any
 * change, so an unknown refUri stops the dialog with nothing modified. The changes then run node
 * by node and stop at the first failure, and earlier nodes keep theirs. Errors go to fError rather
 * than being thrown.
 */
package eu.velvevo.wsp.service.drv;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspDialogBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue des espaces dérivés sur les noeuds refUris de l'atelier param :
 * <ul>
 * <li>DeleteOverride : le noeud abandonne sa surcharge et reprend le contenu par défaut ;</li>
 * <li>MarkOverrideDone : les changements du contenu par défaut sont marqués comme pris en compte.</li>
 * </ul>
 * Le traitement s'arrête au premier noeud en échec (les précédents gardent leur changement), l'erreur est dans getError().
 */
public class SvcDrvDialog extends SvcWspDialogBase {

  public static final String CDACTION_DeleteOverride = "DeleteOverride";
  public static final String CDACTION_MarkOverrideDone = "MarkOverrideDone";

  public static String sParamsInit = "SvcDrvReader";
  public static String sDialogResult = "SvcDrvSender";

  protected List<String> fParamRefUris = null;

  protected IHWorkspace fWorkspace = null;
  protected List<ISrcNode> fSrcNodes = null;

  public SvcDrvDialog(IService pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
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
    // With no default action, neither override action runs unless it is requested explicitly.
    return null;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    boolean vDelete = CDACTION_DeleteOverride.equals(vCdAction);
    if (!vDelete && !CDACTION_MarkOverrideDone.equals(vCdAction)) return super.xExecuteDialog();
    try {
      fWorkspace = xFindWsp(getParam());
      if (fWorkspace == null) return this;
      // A null refUri list ends the dialog with no error and leaves fSrcNodes null.
      if (fParamRefUris == null) return this;
      ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
      fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
      // This first pass only resolves the refUris against the workspace root. An unknown one sets
      // the "RefUri '...' unknown." error and returns before any node is changed, with fSrcNodes
      // holding only the nodes found so far.
      for (String vRefUri : fParamRefUris) {
        ISrcNode vNode = xExistingNode(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri), vRefUri);
        if (vNode == null) return this;
        fSrcNodes.add(vNode);
      }
      for (ISrcNode vNode : fSrcNodes) {
        // Write permission is checked only under enhanced security, just before each node changes,
        // so a refusal leaves earlier nodes already modified.
        if (ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(Node_Perms.write_node, vNode);
        IDrvAspect vDrv = vNode.getAspect(IDrvAspect.TYPE);
        // A node without the derived-space aspect stops the loop through the outer catch.
        if (vDrv == null) throw LogMgr.newException("Node '%s' is not in a derived space.", vNode.getSrcUri());
        try {
          if (vDelete) vDrv.deleteOverridenContent();
          else vDrv.markOverrideDone();
        } catch (Exception e) {
          // The wrapped message names the action and the uri of the node that failed.
          throw LogMgr.wrapMessage(e, "Fail to %s for refUri : %s", vCdAction, vNode.getSrcUri());
        }
      }
    } catch (Exception e) {
      fError = LogMgr.getMessage(e);
    }
    return this;
  }
}
