package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;

import java.util.Collections;
import java.util.List;

/**
 * L'acteur invité (compte IWUser.COMPTE_INVITE) : celui des sessions qui ne se sont pas encore
 * authentifiées. Il n'a ni mot de passe valide (on ne peut pas s'authentifier sous ce compte), ni
 * rôle, ni journal.
 */
public class WUserInvite implements IWUser {

  protected IWUnivers fUnivers = null;

  /**
   * Instances come only from wLoad, which binds the universe.
   */
  private WUserInvite() {
  }

  public static IWUser wLoad(IWUnivers pUnivers) {
    WUserInvite vResult = new WUserInvite();
    vResult.fUnivers = pUnivers;
    return vResult;
  }

  /**
   * Users are ordered by account name, ignoring case. Any object that is not an IWUser compares as
   * equal (0).
   */
  public int compareTo(Object pObject) {
    return pObject instanceof IWUser ? hGetAccount().compareToIgnoreCase(((IWUser) pObject).hGetAccount()) : 0;
  }

  public String hGetAccount() {
    return COMPTE_INVITE;
  }

  public String hGetAttribute(String pNomAttribute) {
    return null;
  }

  public String hGetEmail() {
    return null;
  }

  public String hGetNom() {
    return COMPTE_INVITE;
  }

  public String hGetPrenom() {
    return null;
  }

  public String hGetPrenomNom() {
    return COMPTE_INVITE;
  }

  public List hGetRights() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Every role gives 0, whatever its name.
   */
  public int hHasRight(String pRole) {
    return 0;
  }

  /**
   * Events are dropped, since the guest has no log.
   */
  public void hLog(String pEvenement) {
  }

  public boolean hValidPassword(String pPassword) {
    return false;
  }
}
