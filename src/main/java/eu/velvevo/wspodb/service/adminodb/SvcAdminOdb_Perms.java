/*
 * Declares the thirteen dialog permissions as interface constants. Each one is requested once from
 * the global permission registry when the interface is initialised. Each id has the form
 * dialog.adminOdb#<action> and is tied to one database-level permission with the same apply-on
 * mode, so several dialog actions share one base permission.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.Db_Perms;

/**
 * Liste des permissions utilisées par le module {@link SvcAdminOdbDialog}.<br/>
 * Ces permissions se basent sur les permissions du module {@link Db_Perms} (du provider).
 */
public interface SvcAdminOdb_Perms {

  IPermission BackupDb = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#BackupDb", Db_Perms.backup_db, IUser.PERM_APPLY_ON);

  IPermission Browse = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Browse", Db_Perms.read_db, IUser.PERM_APPLY_ON);

  /**
   * CheckAuto, CheckRefIntegrity, CheckStorage and CheckTree all depend on check_db.
   */
  IPermission CheckAuto = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckAuto", Db_Perms.check_db, IUser.PERM_APPLY_ON);

  IPermission CheckRefIntegrity = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckRefIntegrity", Db_Perms.check_db, IUser.PERM_APPLY_ON);

  IPermission CheckStorage = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckStorage", Db_Perms.check_db, IUser.PERM_APPLY_ON);

  IPermission CheckTree = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CheckTree", Db_Perms.check_db, IUser.PERM_APPLY_ON);

  /**
   * DeleteRecords, TruncateRecords and UpdateRecords all depend on write_db.
   */
  IPermission DeleteRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#DeleteRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);

  IPermission Info = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Info", Db_Perms.info_db, IUser.PERM_APPLY_ON);

  IPermission Rebuild = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#Rebuild", Db_Perms.rebuild_db, IUser.PERM_APPLY_ON);

  IPermission CompressDb = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#CompressDb", Db_Perms.compress_db, IUser.PERM_APPLY_ON);

  /**
   * SynchFiles depends on backup_db, the same base permission as BackupDb.
   */
  IPermission SynchFiles = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#SynchFiles", Db_Perms.backup_db, IUser.PERM_APPLY_ON);

  IPermission TruncateRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#TruncateRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);

  IPermission UpdateRecords = PermissionMgr.GLOBAL.getOrCreate("dialog.adminOdb#UpdateRecords", Db_Perms.write_db, IUser.PERM_APPLY_ON);

}
