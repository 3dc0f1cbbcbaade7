/*
 * Dialog that lists the versions of one source node in a workspace, or creates a new version of
 * it. The command action picks the branch: "List" is the default and "Create" is the other; any
 * other action goes to the base class. Both branches first call findLiveSrc to resolve the
 * workspace and the node. Under enhanced security they then check a permission, and finally run
 * the version call. Failures are logged and kept in fError instead of being thrown. The caller
 * reads the outcome through getSrcNode, getVersions and getError.
 */
package eu.velvevo.wsp.service.version;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.versions.IVersionableNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.List;

public class SvcVersionDialog extends SvcDialogBase {

  /**
   * Action codes compared with getCdAction(); List is also what getDefaultCdAction returns.
   */
  public static final String CDACTION_List = "List";
  public static final String CDACTION_Create = "Create";

  /**
   * Names returned by getParamsInitializer and getDialogResult; they are non-final statics, so a
   * reassignment affects every instance.
   */
  public static String sParamsInit = "SvcVersionsReader";
  public static String sDialogResult = "SvcVersionsSender";
  
  /**
   * Ref URI of the target node, set before execution; it also appears in every error message.
   */
  protected String fParamRefUri = null;
  /**
   * Value stored under the "comment" property of a created version; it stays null if never set.
   */
  protected String fParamComment = null;
  protected IHWorkspace fWorkspace = null;
  protected ISrcNode fSrcNode = null;
  /**
   * Stays null unless the List branch succeeds.
   */
  protected List<ISrcNode> fVersions = null;
  /**
   * Message of the last recorded failure; null means this dialog recorded none.
   */
  protected ILogMsg fError = null;

  public SvcVersionDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_List;
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamComment(String pComment) {
    fParamComment = pComment;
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
    if(CDACTION_List.equals(vCdAction)) {
      if (findLiveSrc()) {
        if (ScSecurity.isEnhancedSecurity()) {
          // The check sits outside the try, so a permission exception propagates out of the dialog
          // instead of landing in fError.
          fWorkspace.checkPermission(SvcVersion_Perms.List, fSrcNode);
        }
        try {
          fVersions = SrcFeatureVersions.getNetVersionNodes(fSrcNode);
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to list versions for refUri : " + fParamRefUri);
          fError = LogMgr.getMessage(e);
        }
      }
    } else if(CDACTION_Create.equals(vCdAction)) {
      if (findLiveSrc()) {
        if (ScSecurity.isEnhancedSecurity()) {
          fWorkspace.checkPermission(SvcVersion_Perms.Create, fSrcNode);
        }
        try {
          IVersionableNodeAspect vVersionSrcNode = fSrcNode.getAspect(IVersionableNodeAspect.TYPE);
          // The aspect is looked up by its TYPE key and the version gets a single "comment"
          // property.
          vVersionSrcNode.createNetVersion("comment", fParamComment);
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to create version for refUri : " + fParamRefUri);
          fError = LogMgr.getMessage(e);
        }
      }
    } else {
      // Unknown action codes are left to the base dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * Init le srcNode d'après le wsp et le refUri.
   * 
   * @return false si erreur
   */
  protected boolean findLiveSrc() {
    try {
      // The dialog parameter carries the workspace code.
      String vWspCode = getParam();
      // The cast holds when the dialog comes from SvcVersion.newDialog, which passes this service.
      fWorkspace = ((SvcVersion)fService).getRepository(this).getWsp(vWspCode, true);
      if(fWorkspace == null) {
        // A missing workspace becomes an exception, so it is recorded through the same catch block
        // as other failures.
        throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
      }
      fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
      // True only means no exception was thrown; fSrcNode holds whatever the lookup returned.
      return true;
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri);
      fError = LogMgr.getMessage(e);
      return false;
    }
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public List<ISrcNode> getVersions() {
    return fVersions;
  }

  public ILogMsg getError() {
    return fError;
  }

}
