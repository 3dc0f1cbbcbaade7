/*
 * Permissions checked by the workspace-source dialog, one per action or per side of an action.
 * Each is fetched or created once in PermissionMgr.GLOBAL under a "dialog.wspSrc#" name with a
 * base permission and ISrcNode.PERM_APPLY_ON. As interface fields they are implicitly public
 * static final and set when the interface is initialized.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.Item_Perms;

public interface SvcWspSrc_Perms {
  
   /**
    * Copy and move have separate from/to entries so the source and the destination are checked
    * separately; copy takes read_node on the source, while moving needs write_node_moveFrom on the
    * source and plain write_node on the destination.
    */
   IPermission CopyTo_from = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo.from",Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
   IPermission CopyTo_to = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo.to",Node_Perms.write_node_copyTo, ISrcNode.PERM_APPLY_ON);
   IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Delete",Node_Perms.write_node_delete, ISrcNode.PERM_APPLY_ON);
  IPermission Duplicate = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Duplicate",Node_Perms.write_node_duplicate, ISrcNode.PERM_APPLY_ON);
  IPermission GetSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#GetSrc",Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  IPermission MoveTo_from = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveTo.from",Node_Perms.write_node_moveFrom, ISrcNode.PERM_APPLY_ON);
  IPermission MoveTo_to = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveTo.to",Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  IPermission PutSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#PutSrc",Node_Perms.write_node_update, ISrcNode.PERM_APPLY_ON);
  /**
   * The item and space variants are chosen by node type in checkPermForRename.
   */
  IPermission Rename_item = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Rename.item",Item_Perms.rename_item, ISrcNode.PERM_APPLY_ON);
  IPermission Rename_space = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Rename.space",Item_Perms.rename_space, ISrcNode.PERM_APPLY_ON);
  IPermission SetSpecifiedRoles = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#SetSpecifiedRoles",Node_Perms.admin_node_configRoles, ISrcNode.PERM_APPLY_ON);
  IPermission UpdateFields = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#UpdateFields",Node_Perms.write_node_setMeta, ISrcNode.PERM_APPLY_ON);
  /**
   * Both air permissions are checked with a null node, so they apply to the workspace rather than
   * to one node.
   */
  IPermission CreateAirItem = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CreateAirItem",Item_Perms.create_airItem, ISrcNode.PERM_APPLY_ON);
  IPermission MoveToAir = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveToAir",Item_Perms.moveFrom_item_toAir, ISrcNode.PERM_APPLY_ON);

}
