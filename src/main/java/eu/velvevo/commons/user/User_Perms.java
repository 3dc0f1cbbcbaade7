/*
 * Declares the user-management permissions in the global PermissionMgr, each with a name, a parent
 * permission and IUser.PERM_APPLY_ON; create, update and drop are placed under admin_users.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/** Permissions de gestion des utilisateurs. */
public interface User_Perms {

  /** Utilisation des comptes utilisateurs (lister, consulter). */
  static final IPermission use_user = PermissionMgr.GLOBAL.getOrCreate("user.use", Root_Perms.use, IUser.PERM_APPLY_ON);

  /** Administration des utilisateurs. */
  static final IPermission admin_users = PermissionMgr.GLOBAL.getOrCreate("user.admin", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /**
   * Interface constants are initialized in textual order, so admin_users already exists when it is
   * passed as the parent here.
   */
  static final IPermission create_user = PermissionMgr.GLOBAL.getOrCreate("user.create", admin_users, IUser.PERM_APPLY_ON);

  static final IPermission update_user = PermissionMgr.GLOBAL.getOrCreate("user.update", admin_users, IUser.PERM_APPLY_ON);

  static final IPermission drop_user = PermissionMgr.GLOBAL.getOrCreate("user.drop", admin_users, IUser.PERM_APPLY_ON);
}
