/*
 * Declares two permissions named after the item-dyn-gen dialog's Get and GetSkins actions. Each
 * derives from Gen_Perms.read_gen and applies on source nodes.
 */
package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcItemDynGen_Perms {

	IPermission Get	= PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#Get", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
	IPermission GetSkins	= PermissionMgr.GLOBAL.getOrCreate("dialog.itemDynGen#GetSkins", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
		
}
