/*
 * Registers in the global permission manager the Commit and Revert permissions that SvcDrfDialog
 * checks per node in enhanced security mode.
 */
package eu.velvevo.wsp.service.drf;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.Drf_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Droits liés à ce service
 *
 */
public interface SvcDrf_Perms {
  /**
   * Interface fields are implicitly static and final, created once when the interface is first
   * initialized.
   */
  IPermission Commit = PermissionMgr.GLOBAL.getOrCreate("dialog.drf#Commit", Drf_Perms.commit_drf, ISrcNode.PERM_APPLY_ON);
  IPermission Revert = PermissionMgr.GLOBAL.getOrCreate("dialog.drf#Revert", Drf_Perms.revert_drf, ISrcNode.PERM_APPLY_ON);

}
