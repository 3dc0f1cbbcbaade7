package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermRegRoot;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions initialised on first access to this interface, which SvcLiveCollab's static block
 * triggers. DIALOG derives from OBSERVE.
 */
public interface SvcLiveCollabPermReg {
  /**
   * Sous-perm de Read, pour observer le live collab.
   */
  IPermission OBSERVE = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Observe", PermRegRoot.READ);

  /**
   * Sous-perm de Observe, pour pouvoir agir sur le live collab.
   */
  IPermission DIALOG = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Dialog", OBSERVE);

  /**
   * Sous-perm de Admin.
   */
  IPermission ADMIN = PermissionMgr.GLOBAL.getOrCreate("dialog.liveCollab#Admin", PermRegRoot.ADMIN);
}
