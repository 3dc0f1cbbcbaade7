package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions sur les versions des noeuds.
 */
public interface Version_Perms {

  /** read.version<br>Lecture des versions. */
  public static final IPermission read_version = PermissionMgr.GLOBAL.getOrCreate("read.version", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** write.version.create<br>Création d'une version. */
  public static final IPermission create_version = PermissionMgr.GLOBAL.getOrCreate("write.version.create", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
