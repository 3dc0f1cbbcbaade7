package eu.velvevo.commons.security;

/**
 * Rôles d'un utilisateur
 * 
 */
public interface IUserRoles {

	/**
	 * Override the roles set
	 * 
	 * @param pRolesSet
	 * @throws Exception
	 */
	public RolesSet overrideRoles(RolesSet pRolesSet) throws Exception;

	/**
	 * Get total roles set
	 * 
	 * @return the inherited roles set
	 * @throws Exception
	 */
	public RolesSet getInheritedRoles() throws Exception;

}
