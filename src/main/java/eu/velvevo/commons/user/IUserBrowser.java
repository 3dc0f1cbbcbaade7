package eu.velvevo.commons.user;

import java.util.Iterator;

/**
 * Parcours des utilisateurs d'un IUserMgr.
 */
public interface IUserBrowser {

  public Iterator<IUser> listAllUsers() throws Exception;

  public int countAllUsers() throws Exception;

  /**
   * @param pType type d'utilisateur (null : tous).
   * @param pFromGroups groupes dont les utilisateurs doivent être membres (null : tous).
   * @param pFromGroupRecursively prise en compte des membres des sous-groupes.
   */
  public Iterator<IUser> listUsers(IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception;

  /**
   * Takes the same filters as listUsers, with pFirstChars as an extra prefix condition.
   */
  public Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception;

  /**
   * The counting counterpart of listUsers, taking the same three filters.
   */
  public int countUsers(IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception;
}
