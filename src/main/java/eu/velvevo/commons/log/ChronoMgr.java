package eu.velvevo.commons.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Registre statique des ChronoPoint indexés par leur code (cf. TraceMgr pour les traces).
 * Successeur de com.velvevo.s.fw.chrono.HChronoMgr.
 */
public abstract class ChronoMgr {

  // Chronos déclarés, indexés par leur code
  static protected HashMap<String, ChronoPoint> sChronos = new HashMap<String, ChronoPoint>();

  /** @return le chrono de ce code ou null si inconnu. */
  static public final synchronized ChronoPoint getChrono(String pCode) {
    // This only looks up; unlike register, it never creates a chrono.
    return sChronos.get(pCode);
  }

  /** @return un itérateur sur une copie de la liste des chronos déclarés. */
  static public final synchronized Iterator<ChronoPoint> listChronos() {
    // The copy is taken under the lock, so callers iterate without holding it and later
    // registrations cannot disturb the iteration.
    return new ArrayList<ChronoPoint>(sChronos.values()).iterator();
  }

  /**
   * Enregistrement d'un nouveau ChronoPoint, ou récupération d'un ChronoPoint existant.
   * @param pCode Code (identifiant), qui doit comprendre le nom de la classe pour garantir son unicité.
   */
  static public final synchronized ChronoPoint register(String pCode) {
    return register(pCode, null);
  }

  /**
   * Enregistrement d'un nouveau ChronoPoint, ou récupération d'un ChronoPoint existant (sa
   * description n'est remplacée que par une description non nulle).
   */
  static public final synchronized ChronoPoint register(String pCode, String pDescription) {
    // A code is registered once. Later calls return the same instance, so all users of a code
    // share its measures.
    ChronoPoint vChrono = sChronos.get(pCode);
    if (vChrono == null) {
      vChrono = new ChronoPoint(pCode, pDescription);
      sChronos.put(pCode, vChrono);
    } else if (pDescription != null) {
      vChrono.setDescription(pDescription);
    }
    return vChrono;
  }

  /**
   * Enregistrement avec un état d'activation initial, utilisable dans les "static initializers"
   * pour activer certains chronos par défaut.
   */
  static public final synchronized ChronoPoint register(String pCode, String pDescription, boolean pEnabled) {
    // Unlike the two-argument form, the enabled state is always set, even when the chrono already
    // existed, so a later registration can override an earlier activation.
    ChronoPoint vChrono = register(pCode, pDescription);
    vChrono.setEnabled(pEnabled);
    return vChrono;
  }
}
