package com.velvevo.m.co.user;

import eu.velvevo.commons.user.IUser;

/**
 * Objet dont l'accès est contrôlé par permission : le fournisseur d'ateliers
 * et chacune des définitions d'atelier qu'il fournit.
 */
public interface IAccessControl {

  /**
   * @param pUser l'utilisateur qui demande l'accès.
   * @param pPerm la permission demandée (voir UserPermission.getOrCreate()).
   * @return true si pUser a la permission pPerm sur cet objet.
   */
  public boolean controlAccess(IUser pUser, UserPermission pPerm);

}
