package eu.velvevo.commons.extpoints;

/**
 * Entrée d'une liste de points d'extension : valeur, niveau d'autorité et clé de tri.
 */
public class EntryList {
  public Object fValue;
  /**
   * A stored entry is replaced only by a strictly higher level.
   */
  public int fLevel;
  public float fSortKey;

  public EntryList(Object pValue, int pLevel, float pSortKey) {
    fValue = pValue;
    fLevel = pLevel;
    fSortKey = pSortKey;
  }
}
