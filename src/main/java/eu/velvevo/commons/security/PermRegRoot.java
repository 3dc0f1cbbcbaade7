/*
 * Declares the global permission tree. "do" and "data" are roots, "read", "write" and "admin" sit
 * under "do", and the five write actions sit under "write". Constants initialise in the order
 * written, so each parent exists before its children use it.
 */
package eu.velvevo.commons.security;

public interface PermRegRoot {

  /**
   * Tout ce que peut faire le plus puissant des hommes
   */
  static public final IPermission DO     = PermissionMgr.GLOBAL.getOrCreate("do", null);

  /**
   * Tout ce qui touche aux données
   */
  static public final IPermission DATA   = PermissionMgr.GLOBAL.getOrCreate("data", null);

  static public final IPermission READ   = PermissionMgr.GLOBAL.getOrCreate("read", DO);

  static public final IPermission WRITE  = PermissionMgr.GLOBAL.getOrCreate("write", DO);

  static public final IPermission ADMIN  = PermissionMgr.GLOBAL.getOrCreate("admin", DO);

  /**
   * If "create" is already in GLOBAL, that entry is returned, whatever parent it had.
   */
  static public final IPermission CREATE = PermissionMgr.GLOBAL.getOrCreate("create", WRITE);

  static public final IPermission DELETE = PermissionMgr.GLOBAL.getOrCreate("delete", WRITE);

  static public final IPermission UPDATE = PermissionMgr.GLOBAL.getOrCreate("update", WRITE);

  static public final IPermission COPY   = PermissionMgr.GLOBAL.getOrCreate("copy", WRITE);

  static public final IPermission MOVE   = PermissionMgr.GLOBAL.getOrCreate("move", WRITE);

  // TODO READDELETED IPermission

  // TODO UNDELETE
}
