package com.velvevo.src.feature.drf;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions sur les brouillons (drf).
 */
public interface Drf_Perms {

  /** write.drf.commit<br>Validation d'un brouillon. */
  public static final IPermission commit_drf = PermissionMgr.GLOBAL.getOrCreate("write.drf.commit", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /** write.drf.revert<br>Abandon d'un brouillon. */
  public static final IPermission revert_drf = PermissionMgr.GLOBAL.getOrCreate("write.drf.revert", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
}
