package eu.velvevo.commons.initapp;

/**
 * Remplace dans une chaîne les références <code>${cle}</code> par la valeur de la propriété (cf.
 * SystemProps). Une référence à une propriété inconnue est laissée telle quelle.
 */
public abstract class SystemPropsParser {

  /**
   * @return la chaîne avec ses références remplacées (null pour null).
   */
  public static String replaceProps(String pValue) {
    if (pValue == null) return null;
    int vStart = pValue.indexOf("${");
    if (vStart < 0) return pValue;
    StringBuilder vBuf = new StringBuilder(pValue.length() + 64);
    int vPos = 0;
    while (vStart >= 0) {
      // Without a closing brace, the rest from "${" on is copied unchanged, so "a${x" stays
      // "a${x".
      int vEnd = pValue.indexOf('}', vStart + 2);
      if (vEnd < 0) break;
      // Inserted values are not scanned again. In "${a${b}}" the key looked up is "a${b", up to
      // the first closing brace.
      String vValue = SystemProps.getProperty(pValue.substring(vStart + 2, vEnd));
      vBuf.append(pValue, vPos, vStart);
      if (vValue != null) vBuf.append(vValue);
      else vBuf.append(pValue, vStart, vEnd + 1);
      vPos = vEnd + 1;
      vStart = pValue.indexOf("${", vPos);
    }
    vBuf.append(pValue, vPos, pValue.length());
    return vBuf.toString();
  }
}
