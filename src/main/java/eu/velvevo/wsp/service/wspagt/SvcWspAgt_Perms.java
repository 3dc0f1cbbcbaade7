/*
 * Declares the single global Ask permission that SvcWspAgtDialog checks; it is tied to node read
 * access and applied on source nodes.
 */
package eu.velvevo.wsp.service.wspagt;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions du {@link SvcWspAgt}.
 */
public interface SvcWspAgt_Perms {

  IPermission Ask = PermissionMgr.GLOBAL.getOrCreate("dialog.wspAgt#Ask", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

}
