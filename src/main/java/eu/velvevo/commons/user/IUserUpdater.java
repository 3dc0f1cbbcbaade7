package eu.velvevo.commons.user;

import java.util.Map;

/**
 * Mise à jour des utilisateurs d'un IUserMgr.
 */
public interface IUserUpdater {

  /**
   * @return si l'utilisateur peut être modifié.
   */
  public boolean isUserUpdatable(IUser pUser) throws Exception;

  /**
   * Création ou modification d'un utilisateur à partir de ses propriétés (cf. IUser.PROP_*).
   * @return true si l'utilisateur existait déjà et a été modifié, false s'il a été créé.
   */
  public boolean updateUser(String pAccount, Map<String, Object> pProperties) throws Exception;

  /**
   * @return true si l'utilisateur a été supprimé.
   */
  public boolean deleteUser(String pAccount) throws Exception;
}
