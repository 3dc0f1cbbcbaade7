package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Gestionnaire des utilisateurs d'un univers. Les fonctions optionnelles (parcours, mise à jour,
 * renommage...) s'obtiennent par getAdapted() : IUserBrowser, IUserUpdater, IUsersRenamable...
 */
public interface IUserMgr extends IAdaptable {

  /**
   * @return l'utilisateur de ce compte ou null si aucun.
   */
  public IUser getUser(String pAccount) throws Exception;

  /**
   * @return l'utilisateur anonyme.
   */
  public IUser getAnonymousUser() throws Exception;
}
