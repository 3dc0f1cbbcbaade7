package eu.velvevo.commons.security;

/**
 * RolesSet.getRoles passes the set from getInheritedRoles straight to overrideRoles.
 */
public interface IUserRoles {
    /**
     * Surcharge les rôles hérités avec les rôles propres de l'utilisateur.
     */
    public void overrideRoles(RolesSet pRoles);

    /**
    * @return Les rôles hérités par défaut (des groupes, etc)
    */
    public RolesSet getInheritedRoles();
}
