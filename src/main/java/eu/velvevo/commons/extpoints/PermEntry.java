package eu.velvevo.commons.extpoints;

/**
 * Règle d'un rôle sur une permission : accès et niveau d'autorité qui l'a fixée.
 */
public class PermEntry {
  public EAccess fValue;
  /**
   * A stored rule is replaced only by a strictly higher level.
   */
  public int fLevel;

  public PermEntry(EAccess pValue, int pLevel) {
    fValue = pValue;
    fLevel = pLevel;
  }
}
