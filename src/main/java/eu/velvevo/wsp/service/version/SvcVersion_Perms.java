/*
 * Declares the two global permissions that SvcVersionDialog checks: List is tied to reading
 * versions and Create to creating them, both applied on source nodes.
 */
package eu.velvevo.wsp.service.version;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.versions.Version_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions du {@link SvcVersion}.
 */
public interface SvcVersion_Perms {

  IPermission List   = PermissionMgr.GLOBAL.getOrCreate("dialog.version#List",   Version_Perms.read_version,   ISrcNode.PERM_APPLY_ON);
  IPermission Create = PermissionMgr.GLOBAL.getOrCreate("dialog.version#Create", Version_Perms.create_version, ISrcNode.PERM_APPLY_ON);

}
