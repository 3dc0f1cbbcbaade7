/*
 * Declares the workspace permissions of a repository as constants from the global permission
 * manager, each with a parent and the PERM_APPLY_ON of the object kind it targets. Listing and
 * reading workspaces hang on the read root. Update, delete, reload, cache removal, config export
 * and trash operations hang on admin. Only read.wspInTrash has a parent other than a root
 * permission.
 */
package eu.velvevo.wsp.repos;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;

/**
 * Permissions sur les ateliers d'un repository.
 */
public interface Repos_Perms {

  static final IPermission list_wsps = PermissionMgr.GLOBAL.getOrCreate("list.wsps", Root_Perms.read, IUser.PERM_APPLY_ON);

  static final IPermission read_wsp = PermissionMgr.GLOBAL.getOrCreate("read.wsp", Root_Perms.read, IWspDefinition.PERM_APPLY_ON);

  static final IPermission update_wsp = PermissionMgr.GLOBAL.getOrCreate("update.wsp", Root_Perms.admin, IWspDefinition.PERM_APPLY_ON);

  static final IPermission delete_wsp = PermissionMgr.GLOBAL.getOrCreate("delete.wsp", Root_Perms.admin, IWspDefinition.PERM_APPLY_ON);

  /**
   * Reload and cache removal take the source node PERM_APPLY_ON, unlike the definition-level
   * permissions above.
   */
  static final IPermission reload_wsp = PermissionMgr.GLOBAL.getOrCreate("reload.wsp", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

  static final IPermission remove_cache_wsp = PermissionMgr.GLOBAL.getOrCreate("remove.cache.wsp", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

  static final IPermission exportConfig_wsps = PermissionMgr.GLOBAL.getOrCreate("exportConfig.wsps", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Listing and reading the trash take the user PERM_APPLY_ON, while restore and permanent delete
   * below take the workspace definition one.
   */
  static final IPermission list_wspsInTrash = PermissionMgr.GLOBAL.getOrCreate("list.wspsInTrash", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** read_wspInTrash a list_wspsInTrash pour parent : il doit rester déclaré après. */
  static final IPermission read_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("read.wspInTrash", list_wspsInTrash, IUser.PERM_APPLY_ON);

  static final IPermission restore_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("restore.wspInTrash", Root_Perms.admin, IWspDefinition.PERM_APPLY_ON);

  static final IPermission deletePermanently_wspInTrash = PermissionMgr.GLOBAL.getOrCreate("deletePermanently.wspInTrash", Root_Perms.admin,
      IWspDefinition.PERM_APPLY_ON);
}
