package com.velvevo.m.co.user;

import java.util.List;

/**
 * Manages actors by account code. hUpdateUser also creates actors: it returns false when the actor
 * did not exist and was created, so its result is not a success flag.
 */
public interface IWUserMgr {

  /**
   * Suppression d'un acteur.
   * @param pCodeActeur - Acteur à supprimer.
   * @return le compte supprimé ou null.
   * @throws Exception Si pb au niveau de la suppression.
   */
  public String hDeleteUser(String pCodeActeur) throws Exception;

  /**
   * Récupération d'un objet acteur à partir de son code.
   * @param pCodeActeur le code de l'acteur recherché.
   * @return l'acteur concerné ou null si aucun.
   * @throws Exception
   */
  public IWUser hGetUser(String pCodeActeur) throws Exception;

  /**
   * Détermine si on peut modifier ou non l'acteur donné.
   * @param pUser l'acteur à tester
   * @return si on peut modifier ou non l'acteur donné.
   * @throws Exception Si pb pour déterminer si modifiable.
   */
  public boolean hIsUserUpdatable(IWUser pUser) throws Exception;

  /**
   * Modification d'un acteur à partir des nouvelles données passées.
   * @param pCodeUser le compte de l'acteur à modifier.
   * @param pPassword son mot de passe éventuel (null si n'existe pas ou laisser inchangé si pas connu.)
   * @param pLastName son nom dans l'espace acteur.
   * @param pFirstName son prénom dans l'espace acteur.
   * @param pEmail son email dans l'espace acteur.
   * @param pRoles ses rôles associés.
   * @param pAttributesKeys ses attributs associés éventuels.
   * @param pAttributesValues les valeurs des attributs associés éventuels.
   * @return true si l'acteur existait déjà et a été modifié, false s'il a été créé.
   * @throws Exception Si problème pour modifier l'acteur.
   */
  public boolean hUpdateUser(String pCodeUser, String pPassword, String pLastName, String pFirstName, String pEmail,
      List pRoles, List pAttributesKeys, List pAttributesValues) throws Exception;

}
