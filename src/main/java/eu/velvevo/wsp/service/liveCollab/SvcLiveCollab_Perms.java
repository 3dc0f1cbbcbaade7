package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * The names are the keys the server sends in checkPerm messages and that are looked up with
 * getIfExist. observe and dialog are checked on the workspace (SvcLiveCollab.CheckPerm: IHWorkspace.hasPermission),
 * so they apply on source nodes.
 */
public interface SvcLiveCollab_Perms {
  
  /**
   * Dialog connect
   */
  static final IPermission  Connect = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Connect", Root_Perms.use, IUser.PERM_APPLY_ON);
  /**
   * Dialog reconnect server
   */
  static final IPermission ReconnectServer = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#ReconnectServer", Root_Perms.use, IUser.PERM_APPLY_ON);
  /**
   * Service liveCollab observe
   */
  static final IPermission  observe = PermissionMgr.GLOBAL.getOrCreate("server.liveCollab#observe", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
  /**
   * Svc liveCollab administrate a workspace
   */
  static final IPermission  admin_wsp = PermissionMgr.GLOBAL.getOrCreate("server.liveCollab#admin.wsp", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  /**
   * Dialogue du service liveCollab
   */
  static final IPermission  dialog = PermissionMgr.GLOBAL.getOrCreate("server.liveCollab#dialog", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
  /**
   * Svc liveCollab administrate the service parameters
   */
  static final IPermission  admin = PermissionMgr.GLOBAL.getOrCreate("server.liveCollab#admin", Root_Perms.admin, IUser.PERM_APPLY_ON);

}
