package eu.velvevo.commons.security;

/**
 *
 * A permission represent right access on an area.
 * <p>
 * Permissions are checked against a rolesSet by {@link IPermissionRoleController}.
 */
public interface IPermission {

  /**
   * Short name, unique within its PermissionMgr chain.
   */
  public String getName();

  /**
   * Indéxe déterminant le rôle (Permission ou Interdiction)
   *
   *
   */
  public int getSystemRights();

  /**
   *
   * TODO manage Full system (path object)
   *
   */
  IPermission getParent();
}
