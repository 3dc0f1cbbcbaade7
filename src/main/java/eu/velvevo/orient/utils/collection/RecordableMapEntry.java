package eu.velvevo.orient.utils.collection;

import java.util.Map;
import java.util.Objects;

/**
 * Entrée des maps "recordables" (RecordableHashMap, RecordableTreeMap) : elle garde la valeur qu'elle
 * avait au début de l'enregistrement des modifications ({@link IRecordableMap#startRecording()}).
 */
public class RecordableMapEntry<K, V> implements IRecordableMapEntry<K, V> {

  /**
   * État de l'enregistrement, partagé par une map, ses vues et ses entrées. Chaque startRecording ou
   * resetRecording ouvre une nouvelle génération : une entrée dont la génération est plus ancienne n'a pas
   * été modifiée depuis le début de l'enregistrement.
   */
  public static class Recording {
    protected boolean fRecording = false;
    protected int fGeneration = 0;

    public boolean isRecording() {
      return fRecording;
    }

    public void start() {
      // One increment makes every entry's saved original stale at once; such entries read their
      // current value as original.
      fGeneration++;
      fRecording = true;
    }

    public void reset() {
      fGeneration++;
      fRecording = false;
    }
  }

  /** Marque la valeur originale d'une entrée ajoutée pendant l'enregistrement : elle n'en a pas. */
  protected static final Object NO_ORIGINAL = new Object();

  protected final Recording fRecording;
  protected final K fKey;
  protected V fValue;
  protected Object fOriginalValue;
  protected int fOriginalGeneration;

  protected RecordableMapEntry(Recording pRecording, K pKey, V pValue) {
    fRecording = pRecording;
    fKey = pKey;
    fValue = pValue;
    // Ajoutée pendant l'enregistrement : pas de valeur originale. Hors enregistrement : au prochain
    // startRecording, sa génération sera plus ancienne et sa valeur courante deviendra l'originale.
    fOriginalGeneration = pRecording.fGeneration;
    fOriginalValue = NO_ORIGINAL;
  }

  /**
   * true si l'entrée existait au début de l'enregistrement en cours.
   */
  public boolean isOriginal() {
    // Example: an entry made at generation 0, then start() gives 1; 0 != 1, so it is original. An
    // entry made after start() has generation 1 and NO_ORIGINAL, so it is not, even after
    // setValue.
    return fRecording.fRecording && (fOriginalGeneration != fRecording.fGeneration || fOriginalValue != NO_ORIGINAL);
  }

  /**
   * Valeur de l'entrée au début de l'enregistrement ; null hors enregistrement ou pour une entrée ajoutée depuis.
   */
  @SuppressWarnings("unchecked")
  @Override
  public V getOriginalValue() {
    if (!fRecording.fRecording) return null;
    // Unchanged since the start: the current value is the original.
    if (fOriginalGeneration != fRecording.fGeneration) return fValue;
    return fOriginalValue == NO_ORIGINAL ? null : (V) fOriginalValue;
  }

  @Override
  public K getKey() {
    return fKey;
  }

  @Override
  public V getValue() {
    return fValue;
  }

  @Override
  public V setValue(V pValue) {
    // Première modification depuis le début de l'enregistrement : on garde la valeur originale.
    if (fRecording.fRecording && fOriginalGeneration != fRecording.fGeneration) {
      fOriginalValue = fValue;
      fOriginalGeneration = fRecording.fGeneration;
    }
    V vOld = fValue;
    fValue = pValue;
    return vOld;
  }

  @Override
  public boolean equals(Object pObj) {
    if (!(pObj instanceof Map.Entry)) return false;
    Map.Entry<?, ?> vOther = (Map.Entry<?, ?>) pObj;
    // Key and current value only, as Map.Entry requires; the recording state plays no part.
    return Objects.equals(fKey, vOther.getKey()) && Objects.equals(fValue, vOther.getValue());
  }

  @Override
  public int hashCode() {
    // Same formula as Map.Entry, so these entries hash like those of other maps.
    return Objects.hashCode(fKey) ^ Objects.hashCode(fValue);
  }

  @Override
  public String toString() {
    return fKey + "=" + fValue;
  }
}
