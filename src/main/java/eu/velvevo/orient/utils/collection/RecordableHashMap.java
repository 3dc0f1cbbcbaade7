package eu.velvevo.orient.utils.collection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Table de hachage qui peut enregistrer ses modifications (cf {@link IRecordableMap}) : entre
 * {@link #startRecording()} et {@link #resetRecording()}, elle garde les entrées originales supprimées et la
 * valeur originale de chaque entrée ({@link IRecordableMapEntry#getOriginalValue()}).
 * Les entrées de {@link #entrySet()} sont des {@link IRecordableMapEntry}.
 */
public class RecordableHashMap<K, V> extends RecordableMapAbstract<K, V, RecordableHashMap.Entry<K, V>> {

  /**
   * Entrée de la table, retrouvée par sa clé avec {@link RecordableHashMap#getEntry(Object)}.
   */
  public static class Entry<K, V> extends RecordableMapEntry<K, V> {
    protected Entry(Recording pRecording, K pKey, V pValue) {
      super(pRecording, pKey, pValue);
    }
  }

  /**
   * One entry per key; put on a present key changes that entry in place, so its original value is
   * kept.
   */
  protected final HashMap<K, Entry<K, V>> fEntries;

  public RecordableHashMap() {
    super(new RecordableMapEntry.Recording());
    fEntries = new HashMap<K, Entry<K, V>>();
  }

  public RecordableHashMap(int pInitialCapacity) {
    super(new RecordableMapEntry.Recording());
    fEntries = new HashMap<K, Entry<K, V>>(pInitialCapacity);
  }

  public RecordableHashMap(int pInitialCapacity, float pLoadFactor) {
    super(new RecordableMapEntry.Recording());
    fEntries = new HashMap<K, Entry<K, V>>(pInitialCapacity, pLoadFactor);
  }

  /**
   * L'entrée de cette clé, null si absente.
   */
  public Entry<K, V> getEntry(Object pKey) {
    return fEntries.get(pKey);
  }

  @Override
  protected Map<K, Entry<K, V>> getNodes() {
    return fEntries;
  }

  @Override
  protected Entry<K, V> newEntry(K pKey, V pValue) {
    // Each entry shares fRecording with the map, so starting or resetting the recording reaches
    // every entry without visiting it.
    return new Entry<K, V>(fRecording, pKey, pValue);
  }

  @Override
  protected Map<K, V> newRemovedMap() {
    // Insertion order keeps the removed originals in the order they were removed.
    return new LinkedHashMap<K, V>();
  }
}
