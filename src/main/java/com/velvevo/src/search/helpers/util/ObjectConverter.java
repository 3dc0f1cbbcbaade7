package com.velvevo.src.search.helpers.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Conversions des valeurs produites par les fonctions de recherche (et des paramètres de requêtes) vers les types
 * attendus par les expressions.
 */
public class ObjectConverter {

  /**
   * Zero length, so one instance can be handed to every caller of getStringList.
   */
  protected static final String[] EMPTY_STRING_LIST = new String[0];

  /** Format des dates sous forme de chaîne (ISO 8601, à la seconde). */
  public static final ThreadLocal<SimpleDateFormat> sDateFormat = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      // SimpleDateFormat is not thread-safe, hence one instance per thread. The pattern has no
      // zone, so the JVM default time zone applies.
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }
  };

  /** null ou chaîne vide : 0. */
  public static int getInt(Object pValue) {
    if (pValue == null) return 0;
    // intValue truncates and wraps: 3.9 gives 3, and a long beyond int range wraps around.
    if (pValue instanceof Number) return ((Number) pValue).intValue();
    String vStr = pValue.toString().trim();
    if (vStr.length() == 0) return 0;
    // After trimming the text must be a plain integer; "3.5" or "12a" throws
    // NumberFormatException.
    return Integer.parseInt(vStr);
  }

  /** null ou chaîne vide : 0. Une date donne son timestamp. */
  public static long getLong(Object pValue) {
    if (pValue == null) return 0;
    if (pValue instanceof Number) return ((Number) pValue).longValue();
    // A Date gives its milliseconds since the epoch.
    if (pValue instanceof Date) return ((Date) pValue).getTime();
    String vStr = pValue.toString().trim();
    if (vStr.length() == 0) return 0;
    return Long.parseLong(vStr);
  }

  /** null ou chaîne vide : 0. */
  public static double getDouble(Object pValue) {
    if (pValue == null) return 0;
    if (pValue instanceof Number) return ((Number) pValue).doubleValue();
    String vStr = pValue.toString().trim();
    if (vStr.length() == 0) return 0;
    // Non-numeric text throws NumberFormatException.
    return Double.parseDouble(vStr);
  }

  /** Une chaîne est compilée en expression régulière ; null reste null. */
  public static Pattern getPattern(Object pValue) {
    if (pValue == null) return null;
    if (pValue instanceof Pattern) return (Pattern) pValue;
    // Anything else goes through toString; an invalid expression throws PatternSyntaxException.
    return Pattern.compile(pValue.toString());
  }

  /**
   * Liste de chaînes : un tableau ou une collection donne ses éléments, une chaîne est découpée sur les blancs et
   * les virgules. null donne une liste vide.
   */
  public static String[] getStringList(Object pValue) {
    if (pValue == null) return EMPTY_STRING_LIST;
    // Returned as is, not copied, so the caller and the result share the array.
    if (pValue instanceof String[]) return (String[]) pValue;
    if (pValue instanceof Object[]) {
      Object[] vArray = (Object[]) pValue;
      String[] vResult = new String[vArray.length];
      // Null elements stay null and are kept, unlike the empty tokens of a string.
      for (int i = 0; i < vArray.length; i++) vResult[i] = vArray[i] != null ? vArray[i].toString() : null;
      return vResult;
    }
    if (pValue instanceof Collection) {
      Collection<?> vCol = (Collection<?>) pValue;
      String[] vResult = new String[vCol.size()];
      int i = 0;
      for (Object vItem : vCol) vResult[i++] = vItem != null ? vItem.toString() : null;
      return vResult;
    }
    // Runs of whitespace and commas count as one separator, and empty tokens are dropped. " a,
    // b,,c " gives [a, b, c]; "" or ",," gives an empty array.
    String vStr = pValue.toString();
    List<String> vList = new ArrayList<String>();
    int vLen = vStr.length();
    int vStart = -1;
    // The extra pass at i == vLen closes the last token.
    for (int i = 0; i <= vLen; i++) {
      boolean vSep = i == vLen || Character.isWhitespace(vStr.charAt(i)) || vStr.charAt(i) == ',';
      if (vSep) {
        if (vStart >= 0) {
          vList.add(vStr.substring(vStart, i));
          vStart = -1;
        }
      } else if (vStart < 0) {
        vStart = i;
      }
    }
    return vList.toArray(new String[vList.size()]);
  }

  /** Indique si la liste contient la valeur. */
  public static boolean stringListContain(String[] pList, String pValue) {
    if (pList == null) return false;
    for (String vItem : pList) {
      // A null value matches a null entry.
      if (vItem == null ? pValue == null : vItem.equals(pValue)) return true;
    }
    return false;
  }

  /** Bornes [min, max] d'une période : deux valeurs (tableau, collection ou chaîne de deux nombres). */
  public static long[] getBoundLong(Object pValue) {
    // A long[] is returned as is, without a length check.
    if (pValue instanceof long[]) return (long[]) pValue;
    String[] vList = getStringList(pValue);
    // "10, 20" gives [10, 20]; "10" or "1 2 3" throws. A null element gives a bound of 0 through
    // getLong.
    if (vList.length != 2) throw new IllegalArgumentException("Two bounds expected: " + pValue);
    return new long[] {getLong(vList[0]), getLong(vList[1])};
  }
}
