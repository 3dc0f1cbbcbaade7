/*
 * Declares the database administration permissions as constants taken from the global permission
 * manager, in two branches under the admin root: read.db with info.db, check.db and backup.db
 * below it, and write.db with rebuild.db and compress.db below it. Each child is built from its
 * parent's constant, so a parent must be declared above its children.
 */
package eu.velvevo.wsp.provider;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions d'administration de la base des ateliers.
 */
public interface Db_Perms {

  static final IPermission read_db = PermissionMgr.GLOBAL.getOrCreate("read.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  /** info_db a read_db pour parent : il doit rester déclaré après. */
  static final IPermission info_db = PermissionMgr.GLOBAL.getOrCreate("info.db", read_db, IUser.PERM_APPLY_ON);

  static final IPermission check_db = PermissionMgr.GLOBAL.getOrCreate("check.db", read_db, IUser.PERM_APPLY_ON);

  static final IPermission backup_db = PermissionMgr.GLOBAL.getOrCreate("backup.db", read_db, IUser.PERM_APPLY_ON);

  /**
   * Second branch: write.db hangs directly on the admin root, not on read_db.
   */
  static final IPermission write_db = PermissionMgr.GLOBAL.getOrCreate("write.db", Root_Perms.admin, IUser.PERM_APPLY_ON);

  static final IPermission rebuild_db = PermissionMgr.GLOBAL.getOrCreate("rebuild.db", write_db, IUser.PERM_APPLY_ON);

  static final IPermission compress_db = PermissionMgr.GLOBAL.getOrCreate("compress.db", write_db, IUser.PERM_APPLY_ON);
}
