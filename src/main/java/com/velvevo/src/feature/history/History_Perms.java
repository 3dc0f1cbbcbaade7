package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions sur l'historique et la corbeille des noeuds.
 */
public interface History_Perms {

  /** read.history<br>Lecture des versions historisées d'un noeud. */
  public static final IPermission read_history = PermissionMgr.GLOBAL.getOrCreate("read.history", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** read.trash<br>Lecture de la corbeille. */
  public static final IPermission read_trash = PermissionMgr.GLOBAL.getOrCreate("read.trash", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** write.history.restore<br>Restauration d'une version historisée. */
  public static final IPermission restore_history = PermissionMgr.GLOBAL.getOrCreate("write.history.restore", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /** write.trash.restore<br>Restauration depuis la corbeille. */
  public static final IPermission restore_trash = PermissionMgr.GLOBAL.getOrCreate("write.trash.restore", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /** write.history.deletePermanently<br>Suppression définitive d'une version historisée. */
  public static final IPermission deletePermanently_history = PermissionMgr.GLOBAL.getOrCreate("write.history.deletePermanently", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /** write.trash.deletePermanently<br>Suppression définitive depuis la corbeille. */
  public static final IPermission deletePermanently_trash = PermissionMgr.GLOBAL.getOrCreate("write.trash.deletePermanently", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
