package eu.velvevo.commons.user;

import java.util.List;

/**
 * Utilisateur membre de groupes (IUser.getAdapted(IUserGroupable.class)).
 */
public interface IUserGroupable {

  /** @return les comptes des groupes dont l'utilisateur est directement membre (jamais null). */
  public List<String> getGroups() throws Exception;

  /** @return les comptes de tous les groupes de l'utilisateur, directs et hérités. */
  public String[] getFlattenedGroups();

  /** @return si l'utilisateur est membre du groupe (pRecursive : y compris par ses groupes). */
  public boolean isInGroup(String pGroup, boolean pRecursive);
}
