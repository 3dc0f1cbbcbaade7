package com.velvevo.src.feature.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Création des collecteurs de données et déclaration des clés de données.
 * <p>
 * Les clés sont des chaînes internées : elles se comparent par identité.
 * </p>
 */
public class FieldsCollectorBuilder {

  /** Déclare une clé de données et retourne sa forme internée. */
  public static String declareDataKey(String pDataKey) {
    // Equal key texts become the same instance, which the == comparisons in fillStandardField rely
    // on.
    return pDataKey.intern();
  }

  /**
   * Crée un collecteur pour les clés données, séparées par des blancs, des virgules ou des '*'.
   */
  public static IFieldsCollector newFieldsCollector(String pDataKeys) {
    List<String> vKeys = new ArrayList<String>();
    if (pDataKeys != null) {
      int vLen = pDataKeys.length();
      int vStart = -1;
      // Runs one past the end with a virtual blank so the last key is flushed. Example: "a, b*c"
      // gives a, b and c.
      for (int i = 0; i <= vLen; i++) {
        char vCh = i < vLen ? pDataKeys.charAt(i) : ' ';
        boolean vSep = Character.isWhitespace(vCh) || vCh == ',' || vCh == '*';
        if (vSep) {
          // Consecutive separators never produce empty keys, and null or blank input gives a
          // collector with no keys.
          if (vStart >= 0) {
            vKeys.add(pDataKeys.substring(vStart, i));
            vStart = -1;
          }
        } else if (vStart < 0) {
          vStart = i;
        }
      }
    }
    return new FieldsCollector(vKeys);
  }

  /** Crée un collecteur pour les clés données. */
  public static IFieldsCollector newFieldsCollector(String... pDataKeys) {
    return new FieldsCollector(Arrays.asList(pDataKeys));
  }

  /** Crée un collecteur pour les clés données. */
  public static IFieldsCollector newFieldsCollector(Collection<String> pDataKeys) {
    return new FieldsCollector(pDataKeys);
  }

  /**
   * Collecteur à clés fixes : chaque clé a une valeur et un état « renseignée ».
   */
  public static class FieldsCollector implements IFieldsCollector {

    protected final String[] fKeys;

    protected final Object[] fValues;

    protected final boolean[] fFilled;

    /**
     * Shared by nextDataKey and nextUnfilledDataKey, so startIterate must be called before each
     * scan.
     */
    protected int fCursor = 0;

    public FieldsCollector(Collection<String> pKeys) {
      List<String> vKeys = new ArrayList<String>(pKeys.size());
      for (String vKey : pKeys) {
        // Duplicates are dropped after interning, keeping the first position. Iteration order
        // follows first occurrence.
        String vInterned = vKey.intern();
        if (!vKeys.contains(vInterned)) vKeys.add(vInterned);
      }
      fKeys = vKeys.toArray(new String[vKeys.size()]);
      fValues = new Object[fKeys.length];
      fFilled = new boolean[fKeys.length];
    }

    protected int indexOf(String pKey) {
      for (int i = 0; i < fKeys.length; i++) {
        // Identity is tried first. The equals pass below still matches a key that was not
        // interned.
        if (fKeys[i] == pKey) return i;
      }
      // A null key never matches, because stored keys are never null.
      if (pKey != null) {
        for (int i = 0; i < fKeys.length; i++) {
          if (fKeys[i].equals(pKey)) return i;
        }
      }
      return -1;
    }

    @Override
    public Object getData(String pKey) {
      int vIdx = indexOf(pKey);
      return vIdx >= 0 ? fValues[vIdx] : null;
    }

    /** Renseigne la valeur d'une clé demandée ; une clé non demandée est ignorée. */
    @Override
    public void setData(String pKey, Object pValue) {
      int vIdx = indexOf(pKey);
      if (vIdx >= 0) {
        // A null value still counts as filled, so the key is not sought again.
        fValues[vIdx] = pValue;
        fFilled[vIdx] = true;
      }
    }

    /** Vrai si la clé est demandée et pas encore renseignée. */
    @Override
    public boolean isDataUnfilled(String pKey) {
      int vIdx = indexOf(pKey);
      return vIdx >= 0 && !fFilled[vIdx];
    }

    @Override
    public void startIterate() {
      fCursor = 0;
    }

    @Override
    public String nextDataKey() {
      return fCursor < fKeys.length ? fKeys[fCursor++] : null;
    }

    @Override
    public String nextUnfilledDataKey() {
      while (fCursor < fKeys.length) {
        int vIdx = fCursor++;
        // The cursor moves past each returned key, so filling that key during the scan cannot
        // stall the loop.
        if (!fFilled[vIdx]) return fKeys[vIdx];
      }
      return null;
    }

    @Override
    public void resetDatas() {
      // The requested keys are kept; only the values, the filled flags and the cursor are cleared.
      Arrays.fill(fValues, null);
      Arrays.fill(fFilled, false);
      fCursor = 0;
    }
  }
}
