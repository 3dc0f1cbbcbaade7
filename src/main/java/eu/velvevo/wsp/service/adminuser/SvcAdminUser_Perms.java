/*
 * Declares one permission per user administration dialog action, each obtained through getOrCreate
 * from the global manager under a dialog.adminUser# name. Each is built on a User_Perms entry,
 * except UpdateCurrentUser, which uses Root_Perms.use. The dialog checks these only when enhanced
 * security is on.
 */
package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User_Perms;

public interface SvcAdminUser_Perms {
  
  public static final IPermission Create = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#Create", User_Perms.create_user, IUser.PERM_APPLY_ON);
  /**
   * Display is built on admin_users, while List uses use_user, so reading one user and listing
   * users rest on different entries.
   */
  public static final IPermission Display = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#Display", User_Perms.admin_users, IUser.PERM_APPLY_ON);
  public static final IPermission Drop = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#Drop", User_Perms.drop_user, IUser.PERM_APPLY_ON);
  public static final IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#List", User_Perms.use_user, IUser.PERM_APPLY_ON);
  public static final IPermission Update = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#Update", User_Perms.update_user, IUser.PERM_APPLY_ON);
  public static final IPermission UpdateCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#UpdateCurrentUser", Root_Perms.use, IUser.PERM_APPLY_ON);

}
