package com.velvevo.src.feature.clone;

/**
 * Type de clone d'un noeud : clone (cln) ou proxy (prx), mis à jour automatiquement ou non (Auto).
 */
public enum ECloneType {
  /**
   * The first argument is proxy, the second auto; each of the four combinations appears exactly
   * once.
   */
  cln(false, false), clnAuto(false, true), prx(true, false), prxAuto(true, true);

  private final boolean fProxy;
  private final boolean fAuto;

  private ECloneType(boolean pProxy, boolean pAuto) {
    fProxy = pProxy;
    fAuto = pAuto;
  }

  /** Proxy (prx, prxAuto) plutôt que clone. */
  public boolean isProxy() {
    return fProxy;
  }

  /** Mis à jour automatiquement (clnAuto, prxAuto). */
  public boolean isAuto() {
    return fAuto;
  }
}
