/*
 * Declares the pack permissions, each fetched or created in the global permission manager from a
 * name and a parent permission. uninstall_pack takes list_packs as its parent, so it must stay
 * declared after it.
 */
package eu.velvevo.wsp.pack;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface Pack_Perms {

  static final IPermission install_wspPack     = PermissionMgr.GLOBAL.getOrCreate("install.wspPack", Root_Perms.deploy, null);
  
  static final IPermission install_skinPack   = PermissionMgr.GLOBAL.getOrCreate("install.skinPack", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  
  static final IPermission list_packs         = PermissionMgr.GLOBAL.getOrCreate("list.packs", Root_Perms.admin, IUser.PERM_APPLY_ON);
  
  static final IPermission uninstall_pack     = PermissionMgr.GLOBAL.getOrCreate("uninstall.pack", list_packs, IUser.PERM_APPLY_ON);

}
