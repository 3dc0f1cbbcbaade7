/*
 * Declares global permissions for renaming items and spaces, creating air items and moving items
 * to air. Each is registered under its key in PermissionMgr.GLOBAL, based on a node write
 * permission and applied through ISrcNode.PERM_APPLY_ON.
 */
package eu.velvevo.wsp.item;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions sur les items et les espaces d'un atelier.
 */
public interface Item_Perms {

  /**
   * Both rename permissions and moveFrom_item_toAir are based on write_node_moveFrom, while
   * create_airItem is based on plain write_node.
   */
  static final IPermission rename_item = PermissionMgr.GLOBAL.getOrCreate("rename.item", Node_Perms.write_node_moveFrom, ISrcNode.PERM_APPLY_ON);

  static final IPermission rename_space = PermissionMgr.GLOBAL.getOrCreate("rename.space", Node_Perms.write_node_moveFrom, ISrcNode.PERM_APPLY_ON);

  static final IPermission create_airItem = PermissionMgr.GLOBAL.getOrCreate("create.airItem", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  static final IPermission moveFrom_item_toAir = PermissionMgr.GLOBAL.getOrCreate("moveFrom.item.toAir", Node_Perms.write_node_moveFrom, ISrcNode.PERM_APPLY_ON);
}
