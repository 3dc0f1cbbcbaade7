package com.velvevo.m.co.user.fs;

import eu.velvevo.commons.user.UserBase;

/**
 * Utilisateur anonyme (compte "") d'un UserMgrFs qui l'autorise, éventuellement super-administrateur.
 */
public class UserAnonymous extends UserBase {

  protected final boolean fIsSuperAdmin;

  protected UserAnonymous(boolean pIsSuperAdmin) {
    fIsSuperAdmin = pIsSuperAdmin;
  }

  public static UserAnonymous create(boolean pIsSuperAdmin) {
    return new UserAnonymous(pIsSuperAdmin);
  }

  @Override
  public String getAccount() {
    // The empty account is what identifies the anonymous user.
    return "";
  }

  @Override
  public String getLastName() {
    return null;
  }

  @Override
  public String getFirstName() {
    return null;
  }

  @Override
  public String getEmail() {
    return null;
  }

  @Override
  public boolean isAnonymous() {
    return true;
  }

  @Override
  public boolean isSuperAdmin() {
    // Super-admin rights come only from the flag passed to create().
    return fIsSuperAdmin;
  }

  /** L'anonyme n'a pas de mot de passe : aucun n'est accepté. */
  @Override
  public boolean checkPassword(String pPasswordClear) {
    // Always false, so no password ever authenticates as the anonymous user.
    return false;
  }
}
