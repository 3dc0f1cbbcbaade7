/*
 * Runs the Commit or Revert action on the drafts of workspace nodes: findSrcs resolves the
 * workspace named by the dialog param and the nodes listed in fParamRefUris, then each node is
 * permission-checked and processed recursively, and the first failure is kept in fError rather
 * than thrown. Any other action goes to the base dialog. Callers read the outcome through
 * getSrcNodes and getError.
 */
package eu.velvevo.wsp.service.drf;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialogue de validation ou d'annulation des brouillons d'un workspace
 *
 */
public class SvcDrfDialog extends SvcDialogBase {

  public static final String CDACTION_Revert = "Revert";
  public static final String CDACTION_Commit = "Commit";

  /**
   * Returned unchanged by getParamsInitializer and getDialogResult whatever the exec frame.
   */
  public static String sParamsInit = "SvcDrfReader";
  public static String sDialogResult = "SvcDrfSender";

  /**
   * When null, findSrcs selects no nodes and the action does nothing; an empty list selects the
   * node found for the empty URI.
   */
  protected List<String> fParamRefUris = null;

  protected IHWorkspace fWorkspace = null;
  protected List<ISrcNode> fSrcNodes = null;
  protected ILogMsg fError = null;

  public SvcDrfDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    // With no default action, a dialog without cdAction falls through to super.xExecuteDialog.
    return null;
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
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_Revert.equals(vCdAction)) {
      findSrcs();
      // When findSrcs leaves no node list, control reaches the final return and fError, if set,
      // tells why.
      if (fSrcNodes != null) {
        for (ISrcNode vSrcNode : fSrcNodes) {
          if (ScSecurity.isEnhancedSecurity()) {
            // Checked per node only in enhanced security mode, before that node is changed.
            fWorkspace.checkPermission(SvcDrf_Perms.Revert, vSrcNode);
          }
          try {
            revertDraft(vSrcNode);
          } catch (Exception e) {
            fError = LogMgr.getMessage(e);
            return vResult;
          }
        }
        return vResult;
      }
    } else if (CDACTION_Commit.equals(vCdAction)) {
      findSrcs();
      if (fSrcNodes != null) {
        for (ISrcNode vSrcNode : fSrcNodes) {
          if (ScSecurity.isEnhancedSecurity()) {
            fWorkspace.checkPermission(SvcDrf_Perms.Commit, vSrcNode);
          }
          try {
            // Conflict URIs are skipped here and again among children in commitDraft.
            if(!WspSrcUtil.isConflictUri(vSrcNode.getSrcUri())) {
              commitDraft(vSrcNode);
            }
          } catch (Exception e) {
            fError = LogMgr.getMessage(e);
            return vResult;
          }
        }
        return vResult;
      }
    } else { 
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  protected void revertDraft(ISrcNode pSrcNode) {
    // Children are reverted before the node itself, but only for space or wsp nodes whose content
    // status is 2; other nodes are reverted alone.
    IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(pSrcNode.getSrcUri());
    // Seulement pour les contenu (les attachments sont forcéments en revert)
    if ((vType == IWspSrc.WspNodeType.space || vType == IWspSrc.WspNodeType.wsp) && (pSrcNode.getContentStatus() == 2)) {
      try {
        List<ISrcNode> vChildren = pSrcNode.listChildrenNodes(new ArrayList<ISrcNode>());
        for (ISrcNode vChild : vChildren) {
          revertDraft(vChild);
        }
      } catch (Exception e) {
        // Also catches failures thrown by the recursive calls, so a deep failure is wrapped once
        // more at each parent level.
        throw LogMgr.wrapMessage(e, "Fail to revert draft when listing children of : " + pSrcNode.getSrcUri());
      }
    }
    try {
      SrcFeatureDrf.revertDraft(pSrcNode);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to revert draft override for refUri : " + pSrcNode.getSrcUri());
    }
  }

  /**
   * Unlike revertDraft, the node's draft is committed first and its children after, and children
   * are visited for every space or wsp node.
   */
  protected void commitDraft(ISrcNode pSrcNode) {
    try {
      if (!SrcFeatureDrf.commitDraft(pSrcNode)) {
        // TODO QUE FAIT-ON ? Lancer une exception ?
      }
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to commit draft for refUri : " + pSrcNode.getSrcUri());
    }
    try {
      IWspSrc.WspNodeType vType = WspSrcUtil.getWspNodeType(pSrcNode.getSrcUri());
      if ((vType == IWspSrc.WspNodeType.space || vType == IWspSrc.WspNodeType.wsp)) {
        List<ISrcNode> vChildren = pSrcNode.listChildrenNodes(new ArrayList<ISrcNode>());
        if (vChildren != null) {
          for (ISrcNode vChild : vChildren) {
            if(!WspSrcUtil.isConflictUri(vChild.getSrcUri())) {
              commitDraft(vChild);
            }
          }
        }
      }
    } catch (Exception e) {
      // Failures from child commits pass through here as well, so they gain this message at each
      // parent level.
      throw LogMgr.wrapMessage(e, "Fail to commit draft when listing children of : " + pSrcNode.getSrcUri());
    }
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }
  
  protected void findSrcs() throws Exception {
    try {
      // The workspace is named by getParam(); a lookup failure is recorded in fError and leaves
      // fSrcNodes untouched.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(e);
      return;
    }
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }
    if (fParamRefUris != null) {
      try {
        ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        // Example: ref URIs ["a","b"] give two nodes in that order, each found by
        // SrcFeatureIds.findNodeByRefUri under the node returned for the empty URI.
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        if (fParamRefUris.size() == 0) {
          fSrcNodes.add(vRootWsp);
        } else {
          for (String vRefUri : fParamRefUris) {
            fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
          }
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
        return;
      }
    }
  }
}
