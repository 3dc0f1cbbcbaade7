/*
 * Serves the history and trash of workspace source nodes. Each cdAction opens the workspace named
 * by the dialog parameter and locates the live node by fRefUriLive. When enhanced security is on,
 * it checks the matching SvcHistory_Perms permission, then lists, restores or permanently deletes
 * nodes. The setters must be called before execution, and results are read back through
 * getSrcNodeLive, getSrcNodeRestored and getSrcNodes. Security errors propagate; any other failure
 * is logged against the ref URI and kept in fError, and the dialog returns itself.
 */
package eu.velvevo.wsp.service.history;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.SrcFeatureCollections;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog to access history version of SrcNode
 *
 */
public class SvcHistoryDialog extends SvcDialogBase
{
  // <cdAction/>
  public static final String CDACTION_ListTrashedNodes = "ListTrashedNodes";
  public static final String CDACTION_ListHistoryNodes = "ListHistoryNodes";
  public static final String CDACTION_RestoreFromTrash = "RestoreFromTrash";
  public static final String CDACTION_RestoreFromHistory = "RestoreFromHistory";
  public static final String CDACTION_DeletePermanentlyFromTrash = "DeletePermanentlyFromTrash";
  public static final String CDACTION_DeletePermanentlyFromHistory = "DeletePermanentlyFromHistory";

  // <paramInitializer/>
  public static String sParamsInit = "SvcHistoryReader"; 

  // <dialogResult/>
  public static String sDialogResult = "SvcHistorySender";

  // Input params
  protected String fRefUriLive = null;
  /**
   * Identifies the trashed or archived version under the live node; only the restore and delete
   * actions read it.
   */
  protected String fRefUriHist = null;

  // Datas
  protected IHWorkspace fWorkspace = null;
  protected ISrcNode fSrcNodeLive = null;
  /**
   * Set only by the two restore actions, to the node returned by restoreNode.
   */
  protected ISrcNode fSrcNodeRestored = null;
  /**
   * After a restore or delete, this is refilled with the remaining trash or history list, so the
   * caller gets the updated listing from the same execution.
   */
  protected List<ISrcNode> fSrcNodes = null;
  /**
   * Holds the message of a non-security failure; it stays null when the action succeeds.
   */
  protected ILogMsg fError = null;

  // ============================================================== //
  public SvcHistoryDialog(IService pService)
  {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction()
  {
    // The trash listing is the action used when no cdAction is given.
    return CDACTION_ListTrashedNodes;
  }

  public void setParamRefUriLive(String pRefUri)
  {
    fRefUriLive = pRefUri;
  }

  public void setParamRefUriHist(String pRefUriHist)
  {
    fRefUriHist = pRefUriHist;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame)
  {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame)
  {
    return sDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception
  {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_ListTrashedNodes.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        // A null workspace is turned into an "unknown" error, which the generic catch below stores
        // in fError.
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");

        // This check passes a null node, so it applies at workspace level, whereas the other
        // actions check a specific node.
        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.ListTrashedNodes, null);

        // The special ref URI "/~air" lists the trash at workspace level: items come from the root
        // node's "air~trash" collection, and a null iterator yields an empty list rather than
        // null.
        if(fRefUriLive.equals("/~air"))
        { // List at top level
          fSrcNodeLive = fWorkspace.findNodeByUri("");
          Iterator<ISrcContent> vIt = SrcFeatureCollections.scanCollection(fSrcNodeLive, "air~trash");
          if(vIt != null)
          {
            fSrcNodes = new ArrayList<ISrcNode>();
            while(vIt.hasNext())
              fSrcNodes.add((ISrcNode) vIt.next());
          }
          else
            fSrcNodes = new ArrayList<ISrcNode>();
        }
        else
        {
          // Any other ref URI lists only the nodes trashed under that live node.
          fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
          fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
        }
      }
      catch(ScSecurityError e)
      {
        // Security errors are rethrown ahead of the generic catch, so a refused permission reaches
        // the caller instead of being turned into fError; every action below uses the same
        // pattern.
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to get trahsNodes for refUri : " + fRefUriLive);
        fError = LogMgr.getMessage(e);
      }
    }
    else if(CDACTION_ListHistoryNodes.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);

        // Here the permission is checked against the live node, which must already be resolved.
        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.ListHistoryNodes, fSrcNodeLive);

        fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);
      }
      catch(ScSecurityError e)
      {
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to get historyNodes for refUri : " + fRefUriLive);
        fError = LogMgr.getMessage(e);
      }
    }
    else if(CDACTION_RestoreFromTrash.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);

        // The trashed version is resolved before the check because the permission is checked on
        // it, not on the live node; the delete-from-trash action follows the same order.
        ISrcNode vTrashedNode = SrcFeatureHistory.getTrashedNode(fSrcNodeLive, fRefUriHist);

        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromTrash, vTrashedNode);

        fSrcNodeRestored = SrcFeatureHistory.restoreNode(vTrashedNode);
        fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
      }
      catch(ScSecurityError e)
      {
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to restore from trash. refUri : " + fRefUriHist);
        fError = LogMgr.getMessage(e);
      }
    }
    else if(CDACTION_RestoreFromHistory.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);

        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromHistory, fSrcNodeLive);

        // For history, the permission is checked on the live node before the archived version is
        // looked up, so getHistoryNode is only reached once the check has passed.
        ISrcNode vHistoryNode = SrcFeatureHistory.getHistoryNode(fSrcNodeLive, fRefUriHist);

        fSrcNodeRestored = SrcFeatureHistory.restoreNode(vHistoryNode);
        // The history list is reloaded after the restore, so getSrcNodes reflects the new state.
        fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);
      }
      catch(ScSecurityError e)
      {
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to restore from history. refUri : " + fRefUriHist);
        fError = LogMgr.getMessage(e);
      }
    }
    else if(CDACTION_DeletePermanentlyFromHistory.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);

        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromHistory, fSrcNodeLive);

        ISrcNode vHistNode = SrcFeatureHistory.getHistoryNode(fSrcNodeLive, fRefUriHist);

        // Deletes the archived version, then reloads the history list of the same live node.
        SrcFeatureHistory.deletePermanentlyNode(vHistNode);
        fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);
      }
      catch(ScSecurityError e)
      {
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to delete pemanently from history. refUri : " + fRefUriHist);
        fError = LogMgr.getMessage(e);
      }
    }
    else if(CDACTION_DeletePermanentlyFromTrash.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        fWorkspace = ((SvcHistory) fService).getRepository(this).getWsp(vWspCode, true);
        if(fWorkspace == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
        fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);

        ISrcNode vTrashedNode = SrcFeatureHistory.getTrashedNode(fSrcNodeLive, fRefUriHist);

        if(ScSecurity.isEnhancedSecurity())
          fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromTrash, vTrashedNode);

        // Same pattern for the trash: the trashed version is deleted, then the live node's trash
        // list is reloaded.
        SrcFeatureHistory.deletePermanentlyNode(vTrashedNode);
        fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
      }
      catch(ScSecurityError e)
      {
        throw e;
      }
      catch(Exception e)
      {
        LogMgr.addMessage(e, "Fail to delete pemanently from trash. refUri : " + fRefUriHist);
        fError = LogMgr.getMessage(e);
      }
    }
    else
      vResult = super.xExecuteDialog();
    return vResult;
  }

  public ISrcNode getSrcNodeLive()
  {
    return fSrcNodeLive;
  }

  public ISrcNode getSrcNodeRestored()
  {
    return fSrcNodeRestored;
  }

  public List<ISrcNode> getSrcNodes()
  {
    return fSrcNodes;
  }

  public ILogMsg getError()
  {
    return fError;
  }
}
