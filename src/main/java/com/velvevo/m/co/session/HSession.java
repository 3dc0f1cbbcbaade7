package com.velvevo.m.co.session;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.m.co.user.IWUser;

import java.io.Serializable;

/**
 * Session d'un utilisateur sur un univers, rangée dans la session HTTP sous la clé "Session_" + code
 * de l'univers (voir EServletBase.xGetSession). Elle garde le handle de l'univers (qui se résout
 * sur le handle courant de HUniversMgr après désérialisation), le compte de l'acteur connecté et
 * l'heure de sa connexion.
 */
public class HSession implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Must be set before hGetUnivers, which dereferences it.
   */
  protected WUniversHandle fUniversHandle = null;

  protected String fActeurCompte = null;

  /**
   * Heure (ms) à laquelle un acteur autre que l'invité a été associé à la session ; 0 tant
   * qu'aucune connexion n'a eu lieu.
   */
  protected long fConnectTime = 0;

  public void hSetUnivers(WUniversHandle pUniversHandle) {
    fUniversHandle = pUniversHandle;
  }

  /**
   * L'univers de la session (attend la fin de son chargement).
   */
  public IWUnivers hGetUnivers() throws Exception {
    return fUniversHandle.hGet();
  }

  /**
   * Associe l'acteur de ce compte à la session. Le compte invité ne compte pas comme une connexion.
   */
  public void hSetActeur(String pActeurCompte) {
    fActeurCompte = pActeurCompte;
    // A null or guest account resets the connect time to 0, so switching a session back to the
    // guest also clears it.
    fConnectTime = pActeurCompte == null || pActeurCompte.equals(IWUser.COMPTE_INVITE) ? 0 : System.currentTimeMillis();
  }

  public String hGetActeurCompte() {
    return fActeurCompte;
  }

  public long hGetConnectTime() {
    return fConnectTime;
  }

  public String toString() {
    return "<session univers=\"" + fUniversHandle + "\" acteur=\"" + fActeurCompte + "\"/>";
  }
}
