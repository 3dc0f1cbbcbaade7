/*
 * Declares the admin workspace dialog's permissions, one per action plus per-definition companions
 * of List and ListTrash. Each is fetched or created once in the global PermissionMgr under a
 * 'dialog.adminWsp#' name, from a Root_Perms or Repos_Perms permission and a PERM_APPLY_ON target.
 * The target matches how the dialog checks it: IUser for repository-wide actions checked on the
 * universe, IWspDefinition for those checked against workspace definition roles, ISrcNode for
 * those checked on the workspace object.
 */
package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.Repos_Perms;

/**
 * Définition des permissions du service adminWsp
 */
public interface SvcAdminWsp_Perms {

  IPermission ActivateModeLoadAllItems = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ActivateModeLoadAllItems", Root_Perms.use, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  /**
   * Checked only when the dialog parses the new type itself; a type preset through setNewWspType
   * creates the workspace without it.
   */
  IPermission CreateWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#CreateWsp", Root_Perms.deploy, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission DectivateModeLoadAllItems = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#DectivateModeLoadAllItems", Root_Perms.use, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission DeletePermanentlyWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#DeletePermanentlyWsp", Repos_Perms.deletePermanently_wspInTrash, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission DeleteWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#DeleteWsp", Repos_Perms.delete_wsp, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission ExportConfig = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ExportConfig", Repos_Perms.exportConfig_wsps, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  /**
   * Only a user-level check; what GetRes may serve is further limited by the safe key and path
   * patterns.
   */
  IPermission GetRes = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#GetRes", Root_Perms.use, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission InfoWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#InfoWsp", Repos_Perms.read_wsp, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission InfoWspProvider = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#InfoWspProvider", Root_Perms.use, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  /**
   * Uses read_wsp like InfoWsp; IsMigrationNeeded only builds an updater and switches nothing.
   */
  IPermission IsMigrationNeeded = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#IsMigrationNeeded", Repos_Perms.read_wsp, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#List", Repos_Perms.list_wsps, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission List_WspDef = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#List.WspDef", Repos_Perms.read_wsp, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission ListTrash = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ListTrash", Repos_Perms.list_wspsInTrash, IUser.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission ListTrash_WspDef = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ListTrash.WspDef", Repos_Perms.read_wspInTrash, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  /**
   * Shares the deploy base with CreateWsp and UpdateWspType; the dialog passes the service's
   * migration user along with this action.
   */
  IPermission MigrateUpdateWspType = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#MigrateUpdateWspType", Root_Perms.deploy, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  /**
   * Applies on a source node since ReloadWsp and RemoveCache are checked on the workspace object,
   * and only when a handler exists.
   */
  IPermission ReloadWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#ReloadWsp", Repos_Perms.reload_wsp, ISrcNode.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission RemoveCache = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#RemoveCache", Repos_Perms.remove_cache_wsp, ISrcNode.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission RestoreWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#RestoreWsp", Repos_Perms.restore_wspInTrash, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission StatusLoadedAllItems = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#StatusLoadedAllItems", Root_Perms.use, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission UpdateWspProps = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#UpdateWspProps", Repos_Perms.update_wsp, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

  IPermission UpdateWspType = PermissionMgr.GLOBAL.getOrCreate("dialog.adminWsp#UpdateWspType", Root_Perms.deploy, IWspDefinition.PERM_APPLY_ON); //$NON-NLS-1$

}
