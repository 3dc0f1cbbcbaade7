package eu.velvevo.commons.initapp;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Numéro de version "majeur.moyen.mineur" (ex : "4.1.2"). Un numéro non défini (-1) vaut "toute
 * valeur" : "4.1" contient toutes les versions 4.1.x. Une version entièrement non définie s'écrit
 * "undefined". Une version verrouillée par lock() ne peut plus être modifiée.
 */
public class ScVersion implements Comparable<ScVersion> {

  public static final int UNDEFINED = -1;

  public static final String UNDEFINED_STRING = "undefined";

  /**
   * This is a shared constant, locked so that no caller can alter it.
   */
  public static final ScVersion UNDEFINED_VERSION = new ScVersion((String) null).lock();

  protected int fMajor = UNDEFINED;

  protected int fMedium = UNDEFINED;

  protected int fMinor = UNDEFINED;

  protected boolean fLocked = false;

  /**
   * @param pVersion "majeur[.moyen[.mineur]]" ; null, "" ou "undefined" donnent une version non
   *          définie. Un numéro non numérique (ex : "x") est non défini.
   */
  public ScVersion(String pVersion) {
    // Null leaves all three numbers at UNDEFINED.
    if (pVersion == null) return;
    String vVersion = pVersion.trim();
    if (vVersion.length() == 0 || UNDEFINED_STRING.equals(vVersion)) return;
    String[] vParts = vVersion.split("\\.");
    fMajor = xParse(vParts, 0);
    fMedium = xParse(vParts, 1);
    fMinor = xParse(vParts, 2);
  }

  /**
   * The copy is never locked, whatever the state of the source.
   */
  public ScVersion(ScVersion pVersion) {
    fMajor = pVersion.fMajor;
    fMedium = pVersion.fMedium;
    fMinor = pVersion.fMinor;
  }

  public int getMajorVersion() {
    return fMajor;
  }

  public int getMediumVersion() {
    return fMedium;
  }

  public int getMinorVersion() {
    return fMinor;
  }

  public boolean isUndefined() {
    // Only the major number decides. A version with only medium or minor set still counts as
    // undefined.
    return fMajor == UNDEFINED;
  }

  /**
   * Fixe les numéros donnés (majeur, moyen, mineur) ; les suivants deviennent non définis.
   */
  public ScVersion setVersion(int... pNumbers) {
    xCheckUnlocked();
    fMajor = pNumbers.length > 0 ? pNumbers[0] : UNDEFINED;
    fMedium = pNumbers.length > 1 ? pNumbers[1] : UNDEFINED;
    fMinor = pNumbers.length > 2 ? pNumbers[2] : UNDEFINED;
    return this;
  }

  public ScVersion setMajorVersion(int pMajor) {
    xCheckUnlocked();
    fMajor = pMajor;
    return this;
  }

  public ScVersion setMediumVersion(int pMedium) {
    xCheckUnlocked();
    fMedium = pMedium;
    return this;
  }

  public ScVersion setMinorVersion(int pMinor) {
    xCheckUnlocked();
    fMinor = pMinor;
    return this;
  }

  public ScVersion setVersionUndefined() {
    return setVersion();
  }

  /**
   * Les numéros nuls en fin de version deviennent non définis : "4.0.0" devient "4" (toute 4.x.x).
   */
  public ScVersion setZeroToUndefinedNumbers() {
    xCheckUnlocked();
    // Examples: "4.0.0" and "4.0" become "4", "4.1.0" becomes "4.1", and "4.0.3" is unchanged.
    if (fMinor == 0) {
      fMinor = UNDEFINED;
      if (fMedium == 0) fMedium = UNDEFINED;
    } else if (fMinor == UNDEFINED && fMedium == 0) {
      fMedium = UNDEFINED;
    }
    return this;
  }

  /**
   * @return la version juste inférieure : "4.1.2" donne "4.1.1", "4.1.0" ou "4.1" donne "4.0" (toute
   *         4.0.x), "4.0.0" ou "4" donne "3" (toute 3.x.x). Une version déjà minimale est rendue telle
   *         quelle.
   */
  public ScVersion getPreviousVersion() {
    // The copy constructor makes the result unlocked even when this version is locked. "0.0.0" or
    // "undefined" returns an equal copy.
    ScVersion vResult = new ScVersion(this);
    if (fMinor > 0) {
      vResult.fMinor = fMinor - 1;
    } else if (fMedium > 0) {
      vResult.fMedium = fMedium - 1;
      vResult.fMinor = UNDEFINED;
    } else if (fMajor > 0) {
      vResult.fMajor = fMajor - 1;
      vResult.fMedium = UNDEFINED;
      vResult.fMinor = UNDEFINED;
    }
    return vResult;
  }

  /**
   * Verrouille la version (les setters lèvent alors une exception).
   */
  public ScVersion lock() {
    fLocked = true;
    return this;
  }

  public boolean isLocked() {
    return fLocked;
  }

  /**
   * Compare numéro par numéro ; la comparaison s'arrête (égalité) au premier numéro non défini d'un
   * côté ou de l'autre.
   */
  @Override
  public int compareTo(ScVersion pOther) {
    int[] vThis = { fMajor, fMedium, fMinor };
    int[] vOther = { pOther.fMajor, pOther.fMedium, pOther.fMinor };
    for (int i = 0; i < 3; i++) {
      // An undefined number acts as a wildcard. "4.1" compares equal to both "4.1.0" and "4.1.7",
      // so compareTo disagrees with equals.
      if (vThis[i] == UNDEFINED || vOther[i] == UNDEFINED) return 0;
      if (vThis[i] != vOther[i]) return vThis[i] < vOther[i] ? -1 : 1;
    }
    return 0;
  }

  /**
   * @return true si cette version est entre pMin et pMax inclus (une borne non définie ne limite pas).
   */
  public boolean isContainedIn(ScVersion pMax, ScVersion pMin) {
    // The maximum comes first, then the minimum. Example: "4.1" with max "4.1.3" compares 0 (it
    // stops at the undefined minor), so it is contained.
    if (pMax != null && !pMax.isUndefined() && compareTo(pMax) > 0) return false;
    if (pMin != null && !pMin.isUndefined() && compareTo(pMin) < 0) return false;
    return true;
  }

  @Override
  public boolean equals(Object pObj) {
    if (!(pObj instanceof ScVersion)) return false;
    ScVersion vOther = (ScVersion) pObj;
    // This needs an exact match of all three numbers, unlike compareTo. The lock state is ignored.
    return fMajor == vOther.fMajor && fMedium == vOther.fMedium && fMinor == vOther.fMinor;
  }

  @Override
  public int hashCode() {
    return (fMajor * 31 + fMedium) * 31 + fMinor;
  }

  @Override
  public String toString() {
    if (fMajor == UNDEFINED) return UNDEFINED_STRING;
    StringBuilder vBuf = new StringBuilder(12).append(fMajor);
    if (fMedium != UNDEFINED) {
      vBuf.append('.').append(fMedium);
      if (fMinor != UNDEFINED) vBuf.append('.').append(fMinor);
    }
    return vBuf.toString();
  }

  protected void xCheckUnlocked() {
    if (fLocked) throw new ScException("Version " + this + " is locked.");
  }

  protected static int xParse(String[] pParts, int pIndex) {
    if (pParts.length <= pIndex) return UNDEFINED;
    try {
      int vNum = Integer.parseInt(pParts[pIndex].trim());
      // Negative numbers become UNDEFINED, so a parsed -1 never passes as a real number.
      return vNum < 0 ? UNDEFINED : vNum;
    } catch (NumberFormatException e) {
      return UNDEFINED;
    }
  }
}
