package eu.velvevo.commons.extpoints;

/**
 * Préférence d'un point d'extension : valeur et niveau d'autorité qui l'a fixée.
 */
public class Pref {
  public Object fValue;
  /**
   * A stored value is replaced only by a strictly higher level.
   */
  public int fLevel;

  public Pref(Object pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }
}
