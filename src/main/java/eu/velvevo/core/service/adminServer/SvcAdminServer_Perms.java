package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/** Permissions du SvcAdminServer*/
public interface SvcAdminServer_Perms {

  /**
   * Permission associée à l'action "GetServerInfo" du service adminServer.
   */
  static final IPermission GetServerInfo = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#GetServerInfo", Root_Perms.use, IUser.PERM_APPLY_ON);

  /**
   * Permission associée à l'action "ListChronos" du service adminServer.
   */
  static final IPermission ListChronos = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#ListChronos", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Permission associée à l'action "ListTraces" du service adminServer.
   */
  static final IPermission ListTraces = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#ListTraces", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Permission associée à l'action "UpdateChronos" du service adminServer.
   */
  static final IPermission UpdateChronos = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#UpdateChronos", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Permission associée à l'action "UpdateTraces" du service adminServer.
   */
  static final IPermission UpdateTraces = PermissionMgr.GLOBAL.getOrCreate("dialog.adminServer#UpdateTraces", Root_Perms.admin, IUser.PERM_APPLY_ON);

}
