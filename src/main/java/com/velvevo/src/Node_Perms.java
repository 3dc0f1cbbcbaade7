package com.velvevo.src;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Définition des permissions sur les noeuds d'une source ({@link ISrcNode}).
 */
public interface Node_Perms {

  /** read.node<br>Lecture d'un noeud (contenu, propriétés, enfants). */
  public static final IPermission read_node = PermissionMgr.GLOBAL.getOrCreate("read.node", Root_Perms.read, ISrcNode.PERM_APPLY_ON);

  /** write.node<br>Toute modification d'un noeud. */
  public static final IPermission write_node = PermissionMgr.GLOBAL.getOrCreate("write.node", Root_Perms.write, ISrcNode.PERM_APPLY_ON);

  /** write.node.update<br>Modification du contenu d'un noeud. */
  public static final IPermission write_node_update = PermissionMgr.GLOBAL.getOrCreate("write.node.update", write_node, ISrcNode.PERM_APPLY_ON);

  /** write.node.setMeta<br>Modification des métadonnées d'un noeud. */
  public static final IPermission write_node_setMeta = PermissionMgr.GLOBAL.getOrCreate("write.node.setMeta", write_node, ISrcNode.PERM_APPLY_ON);

  /** write.node.delete<br>Suppression d'un noeud. */
  public static final IPermission write_node_delete = PermissionMgr.GLOBAL.getOrCreate("write.node.delete", write_node, ISrcNode.PERM_APPLY_ON);

  /** write.node.copyTo<br>Copie vers un noeud. */
  public static final IPermission write_node_copyTo = PermissionMgr.GLOBAL.getOrCreate("write.node.copyTo", write_node, ISrcNode.PERM_APPLY_ON);

  /** write.node.moveFrom<br>Déplacement depuis un noeud. */
  public static final IPermission write_node_moveFrom = PermissionMgr.GLOBAL.getOrCreate("write.node.moveFrom", write_node, ISrcNode.PERM_APPLY_ON);

  /** write.node.duplicate<br>Duplication d'un noeud. */
  public static final IPermission write_node_duplicate = PermissionMgr.GLOBAL.getOrCreate("write.node.duplicate", write_node, ISrcNode.PERM_APPLY_ON);

  /** admin.node<br>Administration d'un noeud. */
  public static final IPermission admin_node = PermissionMgr.GLOBAL.getOrCreate("admin.node", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);

  /** admin.node.configRoles<br>Configuration des rôles sur un noeud. */
  public static final IPermission admin_node_configRoles = PermissionMgr.GLOBAL.getOrCreate("admin.node.configRoles", admin_node, ISrcNode.PERM_APPLY_ON);
}
