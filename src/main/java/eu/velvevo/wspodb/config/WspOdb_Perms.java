package eu.velvevo.wspodb.config;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.Repos_Perms;

/**
 * Permissions relatives à l'accès aux services "de base" du repository.
 */
public interface WspOdb_Perms {

  /** Accès en lecture aux infos de base du repository. */
  IPermission read_baseClone =  PermissionMgr.GLOBAL.getOrCreate("server.wspOdb#read.baseClone", Repos_Perms.read_wsp, IWspDefinition.PERM_APPLY_ON);
  
}
