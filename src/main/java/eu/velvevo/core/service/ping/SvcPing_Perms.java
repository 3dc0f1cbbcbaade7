/*
 * Permissions checked by SvcPingDialog, fetched or created in the global manager: Ping under the
 * use root permission, ReadLogs under admin.
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcPing_Perms {
  IPermission Ping = PermissionMgr.GLOBAL.getOrCreate( "dialog.ping#Ping", Root_Perms.use, IUser.PERM_APPLY_ON );
  IPermission ReadLogs = PermissionMgr.GLOBAL.getOrCreate( "dialog.ping#ReadLogs", Root_Perms.admin, IUser.PERM_APPLY_ON );
}
