/*
 * Runs one workspace-source action per dialog, chosen by the action code, which defaults to
 * GetSrc. Callers set the parameters through the setters first. xExecuteDialog then calls
 * findSrcs, which resolves the workspace from getParam() and the reference URIs into fSrcNode and
 * fSrcNodes. It then reads, writes, deletes, copies or moves, renames or duplicates, sets roles,
 * updates fields, or creates or moves air items. With enhanced security on, most actions check the
 * matching SvcWspSrc_Perms entry through the workspace before changing a node. Exceptions raised
 * inside the dispatch are stored in fError rather than thrown, and the workspace, nodes and error
 * stay in fields for the sender named by getDialogResult.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SvcWspSrcDialog extends SvcDialogBase {

  /**
   * Action codes compared against getCdAction() in xExecuteDialog; an unknown code goes to the
   * superclass.
   */
  public static final String CDACTION_GetSrc = "GetSrc";

  public static final String CDACTION_PutSrc = "PutSrc";

  public static final String CDACTION_CopyTo = "CopyTo";

  public static final String CDACTION_MoveTo = "MoveTo";

  public static final String CDACTION_Rename = "Rename";
  
  public static final String CDACTION_Duplicate= "Duplicate";
  
  public static final String CDACTION_Delete = "Delete";

  public static final String CDACTION_SetSpecifiedRoles = "SetSpecifiedRoles";
  
  public static final String CDACTION_UpdateFields = "UpdateFields";
  
  public static final String CDACTION_CreateAirItem = "CreateAirItem";

  public static final String CDACTION_MoveToAir = "MoveToAir";

  /**
   * Returned by getParamsInitializer; it is a non-final static, so reassigning it changes the
   * value for every dialog instance.
   */
  public static String sSvcWspSrcReader = "SvcWspSrcReader";

  /**
   * Returned by getDialogResult as the name of the result sender.
   */
  public static String sSvcWspSrcSender = "SvcWspSrcSender";

  /**
   * Resolved by findSrcs into fSrcNode: the target folder for CopyTo and MoveTo, the full
   * destination for Rename and Duplicate, and the node acted on by the single-node actions.
   */
  protected String fParamRefUri = null;
  
  /**
   * Resolved in order into fSrcNodes; these are the sources for copy, move, rename, duplicate and
   * MoveToAir, and the nodes removed by Delete.
   */
  protected List<String> fParamRefUris = null;

  /**
   * Content written by PutSrc, and handed to createEntry by CreateAirItem.
   */
  protected InputStream fParamStream = null;

  /**
   * Meaning depends on the action: per-user role specs for SetSpecifiedRoles, field name to value
   * for UpdateFields, entry options for the two air actions.
   */
  protected Map<String, Object> fParamOptions = null;

  protected IHWorkspace fWorkspace = null;

  /**
   * Null when no ref URI was given or it failed to resolve; CreateAirItem overwrites it with the
   * created entry.
   */
  protected ISrcNode fSrcNode = null;  
  
  /**
   * Copy, move and MoveToAir replace each entry with the node it ended up as, so the result lists
   * new locations.
   */
  protected List<ISrcNode> fSrcNodes = null;   
  
  /**
   * Set by findSrcs or by the catch in xExecuteDialog; since nothing is rethrown, this field is
   * how a failure reaches the result.
   */
  protected ILogMsg fError = null;

  
  public SvcWspSrcDialog(SvcWspSrc pService) {
    super(pService);
  }
  
  public void setParamRefUri(String pRefUri) {
    this.fParamRefUri = pRefUri;
  }

  public String getParamRefUri() {
    return fParamRefUri;
  }
    

  public void setParamRefUris(List<String> pParamRefUris) {
    this.fParamRefUris = pParamRefUris;
  }
  
  public List<String> getParamRefUris() {
    return fParamRefUris;
  }
  
  public void setParamStream(InputStream pParamStream) {
    this.fParamStream = pParamStream;
  }
  
  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamOptions(Map<String, Object> pParamOptions) {
    this.fParamOptions = pParamOptions;
  }
  
  public Map<String, Object> getParamOptions() {
    return fParamOptions;
  }
  
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcWspSrcReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcWspSrcSender;
  }

  
  public IHWorkspace getWorkspace(){
    return fWorkspace;
  }
  
  public ISrcNode getSrcNode() {
    return fSrcNode;
  }
  
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }
  
  

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetSrc;
  }

  /**
   * Returns this dialog for every known action and whatever the superclass returns otherwise; the
   * unchecked warning comes from the role-spec cast.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();    
    try {
      if (CDACTION_GetSrc.equals(vCdAction)) {
        findSrcs();
        // Checked with no node; skipped when findSrcs already failed.
        if (ScSecurity.isEnhancedSecurity() && fError == null) {
          checkPermForGet();          
        }       
      } else if (CDACTION_PutSrc.equals(vCdAction)) {
        findSrcs();
        // Nothing is written when the ref URI was absent or failed to resolve.
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForPut(fSrcNode);        
          SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
        }
      } else if (CDACTION_Delete.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForDelete(fSrcNode);
          fSrcNode.removeSrc();
        }
        // All nodes are checked before any is removed, so one denial removes none of the batch.
        if (fSrcNodes != null) {
          if (ScSecurity.isEnhancedSecurity()) for(ISrcNode vNode: fSrcNodes) checkPermForDelete(vNode);
          for(ISrcNode vNode: fSrcNodes)   vNode.removeSrc();
        }
      } else if (CDACTION_CopyTo.equals(vCdAction) || CDACTION_MoveTo.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          // A single source goes to the child of the target folder that has the same content name,
          // merging with anything already there.
          if (fSrcNodes.size() == 1) {
            ISrcNode vSrc = fSrcNodes.get(0);
            ISrcNode vDst = fSrcNode.findNodeChild(vSrc.getContentName());
            
            if (CDACTION_MoveTo.equals(vCdAction)) {
              if (ScSecurity.isEnhancedSecurity()) checkPermForMove(vSrc, vDst); 
              SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            } else {
              if (ScSecurity.isEnhancedSecurity()) checkPermForCopy(vSrc, vDst);  
              SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            }
            
            // Replace the source with its destination so the result shows the new location.
            fSrcNodes.set(0, vDst); 
          } else {
            // Several sources: give each a target name unique within the batch, then register the
            // source-to-target pairs as the current renaming plan while the copies or moves run.
            HRenamingPlanSet vPlan = new HRenamingPlanSet();
            List<String> vNamesAdded = new ArrayList<>(fSrcNodes.size());
            List<ISrcNode> vTargets = new ArrayList<>(fSrcNodes.size());
            ISrcNode vTarget;
            for(ISrcNode vFrom: fSrcNodes) {
              String vTargetName = vFrom.getContentName();
              if (vNamesAdded.contains(vTargetName)) {
                // Same name already used in this batch: look for a free "name_N.ext" variant.
                int vFirstPoint = vTargetName.indexOf('.');
                // With no dot the whole name is the prefix. Example: a second "doc.tar.gz" gives
                // prefix "doc_" and suffix ".tar.gz" and tries "doc_1.tar.gz", "doc_2.tar.gz"…
                // until a name has content status -1 and is not yet taken in this batch.
                if (vFirstPoint < 0) vFirstPoint = vTargetName.length();
                String vPrefix = vTargetName.substring(0, vFirstPoint) +"_";
                String vSuffix = vTargetName.substring(vFirstPoint, vTargetName.length());
                int vCounter = 1;
                do {
                  vTargetName = vPrefix + vCounter++ + vSuffix;
                  vTarget = fSrcNode.findNodeChild(vTargetName);
                } while(vTarget.getContentStatus() != -1 || vNamesAdded.contains(vTargetName));
              }
              // The first occurrence of a name keeps it even if the folder already has that child;
              // only repeats inside the batch are renamed.
              vNamesAdded.add(vTargetName);
              vTarget = fSrcNode.findNodeChild(vTargetName);
              vTargets.add(vTarget);
              vPlan.addRenamingEntry(vFrom, vTarget);
            }
            // The plan is reset to null in finally, so it is in place only for these calls, even
            // when one of them throws.
            WspSrcUtil.setCurrentRenamingPlan(vPlan);
            try {
              boolean vIsMove = CDACTION_MoveTo.equals(vCdAction);
              // Every pair is checked before anything is copied or moved, so a denial leaves all
              // sources untouched.
              if (ScSecurity.isEnhancedSecurity()) {
                for(int i = 0; i < fSrcNodes.size(); i++) {
                  if (vIsMove)checkPermForMove(fSrcNodes.get(i), vTargets.get(i));
                  else checkPermForCopy(fSrcNodes.get(i), vTargets.get(i));
                }
              }
              for(int i = 0; i < fSrcNodes.size(); i++) {
                ISrcNode vFrom = fSrcNodes.get(i);
                vTarget = vTargets.get(i);
                if (vIsMove) SrcFeatureCopyMove.move(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                else SrcFeatureCopyMove.copy(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                fSrcNodes.set(i, vTarget);
              }
            } finally {
              WspSrcUtil.setCurrentRenamingPlan(null);
            }
          }        
        }
      } else if (CDACTION_Rename.equals(vCdAction) || CDACTION_Duplicate.equals(vCdAction)) {
        findSrcs();
        // Needs exactly one source, otherwise nothing happens; here fSrcNode is the destination
        // itself, and the FAIL modes are used instead of MERGE.
        if (fSrcNode != null && fSrcNodes.size() == 1) {
          ISrcNode vSrc = fSrcNodes.get(0);
          ISrcNode vDst = fSrcNode;
          if (CDACTION_Rename.equals(vCdAction)) {            
            if (ScSecurity.isEnhancedSecurity()) checkPermForRename(vSrc, vDst);
            SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
          } else {            
            if (ScSecurity.isEnhancedSecurity()) checkPermForDuplicate(vSrc, vDst);
            SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_COPY);
          }
        }
      } else if (CDACTION_SetSpecifiedRoles.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForSetRoles(fSrcNode);
          final IRolesSpecifier vRoleSpecifier = fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
          try {
            // Each key is a user. A Map value supplies "allowedRoles" and "deniedRoles", and a
            // missing key passes null. Any other value, null included, clears both. Example: {u1:
            // {allowedRoles: [r]}} sets allowed to [r] and denied to null.
            for(Map.Entry<String, Object> vUserSpec: fParamOptions.entrySet()) {
              if (vUserSpec.getValue() != null && vUserSpec.getValue() instanceof Map) {
                Map<String, Collection<String>> vRolesSpec = (Map<String, Collection<String>>)vUserSpec.getValue();
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), vRolesSpec.get("allowedRoles"));
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), vRolesSpec.get("deniedRoles"));
              } else {
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), null);
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), null);
              }
            }
          } finally {
            // Called even when an entry throws, so entries set before the failure are still saved.
            vRoleSpecifier.saveRolesSpecif();
          }
        }
      } else if (CDACTION_UpdateFields.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForUpdateFields(fSrcNode);
          
          final IFieldsUpdaterAspect vFieldsUpdater = fSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
          // Nodes without the updater aspect are skipped silently.
          if (vFieldsUpdater != null) {
            // endUpdateFields runs in finally, pairing every start with an end even if one field
            // update throws.
            vFieldsUpdater.startUpdateFields();
            try {
              for(Map.Entry<String, Object> vField: fParamOptions.entrySet()) {
                vFieldsUpdater.updateField(vField.getKey().intern(), vField.getValue());
              }
            } finally {
              vFieldsUpdater.endUpdateFields();
            }
          }
        }
        
      } else if (CDACTION_CreateAirItem.equals(vCdAction)) {
        findSrcs();
        if (ScSecurity.isEnhancedSecurity()) checkPermForCreateAirItem();
        
        // The collection handler is taken from the workspace root node, the empty URI.
        final ISrcCollectionHandler vCollHandler = fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
        if (vCollHandler == null) throw new ScException("AirItem not available");
        // The created entry replaces whatever fSrcNode held, so the result points to it.
        fSrcNode = vCollHandler.createEntry("air", fParamStream, fParamOptions).getAspect(ISrcNode.TYPE);
      } else if (CDACTION_MoveToAir.equals(vCdAction)) {
        findSrcs();
        
        final ISrcCollectionHandler vCollHandler = fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
        if (vCollHandler == null) throw new ScException("Air collection not available");
        ISrcNode vSrcNode;
        // A non-item aborts the loop with an exception after earlier nodes have already moved;
        // nodes already at an air URI are left as they are and not checked.
        for(int i = 0; i < fSrcNodes.size(); i++) {
          vSrcNode = fSrcNodes.get(i);
          if (WspSrcUtil.getWspNodeType(vSrcNode.getSrcUri()) != IWspSrc.WspNodeType.item) 
            throw new ScException("Only items can be moved to air : "+vSrcNode.getSrcUri());
          if (!WspSrcUtil.isAirUri(vSrcNode.getSrcUri())) {
            if (ScSecurity.isEnhancedSecurity()) checkPermForMoveToAir(vSrcNode);
            vSrcNode = vCollHandler.addEntry("air", vSrcNode, fParamOptions);
            fSrcNodes.set(i, vSrcNode);
          }
        }
      } else {
        // Unknown action: the base dialog's result is returned instead of this one.
        vResult = super.xExecuteDialog();
      }
    } catch(Exception e) {
      // Security errors from the checks end up here too; the dialog then returns normally, with
      // the error in fError.
      fError = LogMgr.getMessage(e);
    }
    return vResult;
  }

  /**
   * Each failure stores fError and returns at once, so later lookups are skipped. A failed single
   * URI leaves fSrcNodes null, and a failed list leaves it empty rather than partial. Fields keep
   * their earlier values when their parameter is null.
   */
  protected void findSrcs() throws Exception {
    try {
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
    } catch(Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(e);
      return;
    }
    
    // A null workspace is reported as unknown instead of raising an exception.
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }
    if (fParamRefUri != null) {
      try {
        fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
      } catch(Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri);
        fError = LogMgr.getMessage(e);
        return;
      }
    }
    
    if (fParamRefUris != null) {
      try {
        final ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for(String vRefUri: fParamRefUris) {
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
        }
      } catch(Exception e) {
        // Discard any nodes resolved before the failure so no half-resolved batch reaches the
        // action.
        fSrcNodes = new ArrayList<ISrcNode>();
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
        return;
      }
    }
  }
  
  
  /**
   * Passes no node, so only the workspace is checked.
   */
  protected void checkPermForGet() {
    fWorkspace.checkPermission(SvcWspSrc_Perms.GetSrc, null);
  }
  
  protected void checkPermForUpdateFields(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.UpdateFields, pSrcNode);
  }
  
  protected void checkPermForSetRoles(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.SetSpecifiedRoles, pSrcNode);
  }
    
  /**
   * Rejects a destination whose parent URI differs from the source's, then checks the space or the
   * item rename permission on the source, by its node type.
   */
  protected void checkPermForRename(ISrcNode vSrc, ISrcNode vDst) {
    if (!SrcFeatureUris.extractParentFromUri(vSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(vDst.getSrcUri())))
      throw new ScSecurityError("Rename action must have same parent contexts");
    if (WspSrcUtil.getWspNodeType(vSrc.getSrcUri()) == IWspSrc.WspNodeType.space)
      fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_space, vSrc);
    else
      fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_item, vSrc);
  }
  
  /**
   * Same parent rule as rename; the Duplicate permission is checked on the source only.
   */
  protected void checkPermForDuplicate(ISrcNode vSrc, ISrcNode vDst) {
    if (!SrcFeatureUris.extractParentFromUri(vSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(vDst.getSrcUri())))
      throw new ScSecurityError("Duplicate action must have same parent contexts");
    fWorkspace.checkPermission(SvcWspSrc_Perms.Duplicate, vSrc);
  }
  
  protected void checkPermForPut(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.PutSrc, pSrcNode);
  }
  
  protected void checkPermForDelete(ISrcNode pNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.Delete, pNode);
  }
  
  /**
   * Two checks, source then destination; the first denial throws before the second runs.
   */
  protected void checkPermForCopy(ISrcNode pSrc, ISrcNode pDst) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to, pDst);
  }
  
  protected void checkPermForMove(ISrcNode pSrc, ISrcNode pDst) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_to, pDst);
  }
  
  protected void checkPermForCreateAirItem() {
    fWorkspace.checkPermission(SvcWspSrc_Perms.CreateAirItem, null);
  }
  
  /**
   * Move-from on the source plus the air permission with no node; shares MoveTo_from with ordinary
   * moves.
   */
  protected void checkPermForMoveToAir(ISrcNode pSrc) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveToAir, null);
  }
  
}
