/*
 * Permissions for the item-type dialog's three actions. List derives from Root_Perms.use, while
 * Compile and ShowState derive from Root_Perms.admin, and all three apply on source nodes.
 */
package eu.velvevo.wsp.service.itemtype;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

public interface SvcItemType_Perms {

	IPermission List	= PermissionMgr.GLOBAL.getOrCreate("dialog.itemType#List", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
	IPermission Compile	= PermissionMgr.GLOBAL.getOrCreate("dialog.itemType#Compile", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
	IPermission ShowState	= PermissionMgr.GLOBAL.getOrCreate("dialog.itemType#ShowState", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
		
}
