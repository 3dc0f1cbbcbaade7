package eu.velvevo.commons.util.lang;

import java.util.Collection;
import java.util.Map;

/**
 * Options libres passées sous forme de tableau de paires clé/valeur :
 * <code>{"cle1", valeur1, "cle2", valeur2, ...}</code> (paramètre <code>Object... pOptions</code>).
 */
public abstract class Options {

  /**
   * @return la valeur de l'option pKey, ou null si pOptions est null ou ne la contient pas.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(Object[] pOptions, String pKey) {
    if (pOptions == null) return null;
    // Walks pairs. A trailing key without a value is ignored, and if a key repeats the first one
    // wins. Example: with {"a", 1, "b"}, "a" gives 1 and "b" gives null.
    for (int i = 0; i + 1 < pOptions.length; i += 2) {
      // Keys are compared with pKey.equals, so a non-String key never matches. The cast is
      // unchecked, so a wrong type fails at the caller's assignment, not here.
      if (pKey.equals(pOptions[i])) return (T) pOptions[i + 1];
    }
    return null;
  }

  /** @return true si l'option pKey vaut true (Boolean ou chaîne "true"). */
  public static boolean isTrue(Object[] pOptions, String pKey) {
    return isTrue(get(pOptions, pKey));
  }

  /** @return true si l'option pKey vaut false (Boolean ou chaîne "false"), false si elle est absente. */
  public static boolean isFalse(Object[] pOptions, String pKey) {
    return isFalse(get(pOptions, pKey));
  }

  /** @return true si la valeur est Boolean.TRUE ou la chaîne "true" (casse ignorée). */
  public static boolean isTrue(Object pValue) {
    if (pValue instanceof Boolean) return ((Boolean) pValue).booleanValue();
    // Other objects are compared by their trimmed toString, so " TRUE " counts as true.
    return pValue != null && "true".equalsIgnoreCase(pValue.toString().trim());
  }

  /** @return true si la valeur est Boolean.FALSE ou la chaîne "false" (casse ignorée) ; null n'est pas false. */
  public static boolean isFalse(Object pValue) {
    // Not the opposite of isTrue: null, "yes" or 1 are neither true nor false.
    if (pValue instanceof Boolean) return !((Boolean) pValue).booleanValue();
    return pValue != null && "false".equalsIgnoreCase(pValue.toString().trim());
  }

  /** @return true si les deux valeurs sont nulles ou égales. */
  public static boolean isEqualsOrNull(Object pV1, Object pV2) {
    return pV1 == null ? pV2 == null : pV1.equals(pV2);
  }

  /** Transforme une Map en tableau d'options (paires clé/valeur) ; null pour une Map nulle. */
  public static Object[] mapToOptions(Map<String, ?> pMap) {
    if (pMap == null) return null;
    // Two slots per entry, in the map's iteration order. Example: 3 entries give 6 slots.
    Object[] vResult = new Object[pMap.size() * 2];
    int i = 0;
    for (Map.Entry<String, ?> vEntry : pMap.entrySet()) {
      vResult[i++] = vEntry.getKey();
      vResult[i++] = vEntry.getValue();
    }
    return vResult;
  }

  /**
   * Transforme un objet en tableau d'options : une Map est convertie (cf. mapToOptions), un tableau
   * ou une collection est pris comme une suite de paires clé/valeur, null donne null.
   */
  @SuppressWarnings("unchecked")
  public static Object[] objectToOptions(Object pObject) {
    if (pObject == null) return null;
    // The array is returned as is, not copied, so later changes to it show through.
    if (pObject instanceof Object[]) return (Object[]) pObject;
    if (pObject instanceof Map) return mapToOptions((Map<String, ?>) pObject);
    // A collection is flattened in its iteration order and must alternate keys and values.
    if (pObject instanceof Collection) return ((Collection<?>) pObject).toArray();
    throw new ScException("Options expected (map, array or list) : " + pObject);
  }
}
