/*
 * Declares one permission per pack dialog action, each obtained through getOrCreate from the
 * global manager under a dialog.adminPack# name and built on a Pack_Perms entry. ListPacks and
 * InfoPack share list_packs, and the dialog checks these only when enhanced security is on.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.pack.Pack_Perms;

public interface SvcAdminPack_Perms {

  public static final IPermission ListPacks = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#ListPacks", Pack_Perms.list_packs, IUser.PERM_APPLY_ON);
  public static final IPermission InfoPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InfoPack", Pack_Perms.list_packs, IUser.PERM_APPLY_ON);
  public static final IPermission InstallPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InstallPack", Pack_Perms.install_wspPack, IUser.PERM_APPLY_ON);
  public static final IPermission UninstallPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#UninstallPack", Pack_Perms.uninstall_pack, IUser.PERM_APPLY_ON);

}
