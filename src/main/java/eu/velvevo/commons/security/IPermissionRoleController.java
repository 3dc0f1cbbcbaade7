package eu.velvevo.commons.security;

import java.util.Collection;

/**
 * La condition résolue par cette interface est de la forme (pRoles, pPerm)
 * 
 */
public interface IPermissionRoleController {
  /**
   * Return the Access status for a rolesSet and permission
   * 
   * @param pRoles rolesSet of the current user
   * @param pPerm permission to test
   * @return {@link Access#allowed} or {@link Access#denied} if access is allowed or not<br>
   *         {@link Access#unknown} is the roles are not sufficient to determinate the access
   */
  public Access hasPermission(Collection<IRole> pRoles, IPermission pPerm);
}
