package com.velvevo.m.co.user;

import java.util.Iterator;
import java.util.List;

/**
 * Gestionnaire des associations rôles - acteurs (comptes).
 * Les itérateurs rendent les comptes des acteurs (String), triés.
 */
public interface IHActorMgr {

  /**
   * Liste (triée) des rôles connus.
   */
  public List hGetRoles();

  /**
   * Tous les acteurs, tous rôles confondus (sans doublon).
   */
  public Iterator hGetUsers();

  /**
   * Les acteurs ayant le rôle pRole.
   */
  public Iterator hGetUsersByRole(String pRole);

  /**
   * Les acteurs ayant au moins un des rôles pRoles (sans doublon).
   */
  public Iterator hGetUsersByRoles(String[] pRoles);

  /**
   * Les rôles de l'acteur de compte pAccountUser.
   */
  public List hGetRolesByUser(String pAccountUser);

  /**
   * @return true si l'acteur pAccountUser a le rôle pRole.
   */
  public boolean hIsUserRole(String pAccountUser, String pRole);

}
