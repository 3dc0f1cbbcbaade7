package com.velvevo.src.feature.roles;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.security.RolesSet;

/**
 * Point d'accroche permettant de surcharger les rôles calculés pour un noeud.
 */
public interface IUserRolesHook {

  /**
   * Updates pSetToUpdate in place for pNode. Nothing is returned.
   */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception;

}
