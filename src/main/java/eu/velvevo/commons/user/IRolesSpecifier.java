package eu.velvevo.commons.user;

import java.util.Collection;

/**
 * Spécification des rôles accordés / refusés par utilisateur (ou groupe) sur un objet (ex : un noeud
 * d'atelier). Les modifications sont enregistrées par saveRolesSpecif().
 */
public interface IRolesSpecifier {

  /** @return les comptes ayant une spécification de rôles. */
  public Collection<String> getDeclaredUsers();

  /** @return les rôles accordés à ce compte (null si aucun). */
  public Collection<String> getAllowedRoles(String pUser);

  /** @return les rôles refusés à ce compte (null si aucun). */
  public Collection<String> getDeniedRoles(String pUser);

  /** Une collection nulle retire les rôles accordés. */
  public void setAllowedRoles(String pUser, Collection<String> pRoles);

  /** Une collection nulle retire les rôles refusés. */
  public void setDeniedRoles(String pUser, Collection<String> pRoles);

  /** Enregistre les modifications. */
  public void saveRolesSpecif();
}
