package com.velvevo.xpath;

/**
 * Utilitaires sur les chaînes littérales XPath.
 */
public class XStringHelper {

  /**
   * Rend une valeur utilisable dans un littéral XPath délimité par pDelim (' ou ") : XPath 1.0 n'ayant pas
   * d'échappement, chaque délimiteur de la valeur ferme le littéral et est inséré par un littéral utilisant l'autre
   * délimiteur, le tout dans un appel à concat(). Par exemple, avec ' : <code>l'a</code> donne
   * <code>l',"'",'a</code>, à placer dans <code>concat('…')</code>. Une valeur sans délimiteur est retournée telle
   * quelle (même instance).
   */
  public static String escapeXpathString(String pValue, char pDelim) {
    // Both null and a value without the delimiter come back unchanged.
    if (pValue == null || pValue.indexOf(pDelim) < 0) return pValue;
    // Any delimiter other than ' gets ' as its alternate.
    char vOther = pDelim == '\'' ? '"' : '\'';
    StringBuilder vSb = new StringBuilder(pValue.length() + 16);
    for (int i = 0; i < pValue.length(); i++) {
      char vCh = pValue.charAt(i);
      if (vCh == pDelim) {
        // Each delimiter adds six characters; with ", a"b gives a",'"',"b.
        vSb.append(pDelim).append(',').append(vOther).append(pDelim).append(vOther).append(',').append(pDelim);
      } else {
        vSb.append(vCh);
      }
    }
    return vSb.toString();
  }
}
