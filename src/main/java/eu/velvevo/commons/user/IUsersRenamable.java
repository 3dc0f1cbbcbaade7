package eu.velvevo.commons.user;

/**
 * Renommage de comptes utilisateurs dans les données d'un gestionnaire
 * (IUserMgr.getAdapted(IUsersRenamable.class)).
 */
public interface IUsersRenamable {

  /**
   * Plan de renommage : nouveau compte d'un ancien compte.
   */
  public interface IUsersRenamingPlan {

    /** @return le nouveau compte, ou null si ce compte n'est pas renommé. */
    public String getNewAccount(String pOldAccount);
  }

  /**
   * Accounts for which the plan returns null are left unchanged.
   */
  public void renameUsers(IUsersRenamingPlan pRenamingPlan, Object... pOptions);
}
