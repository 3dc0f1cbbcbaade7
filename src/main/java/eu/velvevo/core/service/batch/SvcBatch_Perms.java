/*
 * Declares the global Execute permission for batch dialogs, created through PermissionMgr.GLOBAL
 * under Root_Perms.admin.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcBatch_Perms {
	
	IPermission Execute = PermissionMgr.GLOBAL.getOrCreate("dialog.batch#Execute", Root_Perms.admin, IUser.PERM_APPLY_ON);
	
}
