package eu.velvevo.orient.utils.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Table de hachage qui peut enregistrer ses modifications (cf {@link IRecordableMap}) : entre
 * {@link #startRecording()} et {@link #resetRecording()}, elle garde les entrées originales supprimées et la
 * valeur originale de chaque entrée ({@link IRecordableMapEntry#getOriginalValue()}).
 * Les entrées de {@link #entrySet()} sont des {@link IRecordableMapEntry}.
 */
public class RecordableHashMap<K, V> extends AbstractMap<K, V> implements IRecordableMap<K, V> {

  /**
   * Entrée de la table, retrouvée par sa clé avec {@link RecordableHashMap#getEntry(Object)}.
   */
  public static class Entry<K, V> extends RecordableMapEntry<K, V> {
    protected Entry(Recording pRecording, K pKey, V pValue) {
      super(pRecording, pKey, pValue);
    }
  }

  protected final RecordableMapEntry.Recording fRecording = new RecordableMapEntry.Recording();

  protected final HashMap<K, Entry<K, V>> fEntries;

  /** Entrées originales supprimées (clé -> valeur originale), null si aucune. */
  protected Map<K, V> fRemoved;

  protected Set<Map.Entry<K, V>> fEntrySet;

  public RecordableHashMap() {
    fEntries = new HashMap<K, Entry<K, V>>();
  }

  public RecordableHashMap(int pInitialCapacity) {
    fEntries = new HashMap<K, Entry<K, V>>(pInitialCapacity);
  }

  public RecordableHashMap(int pInitialCapacity, float pLoadFactor) {
    fEntries = new HashMap<K, Entry<K, V>>(pInitialCapacity, pLoadFactor);
  }

  /**
   * L'entrée de cette clé, null si absente.
   */
  public Entry<K, V> getEntry(Object pKey) {
    return fEntries.get(pKey);
  }

  @Override
  public int size() {
    return fEntries.size();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return fEntries.containsKey(pKey);
  }

  @Override
  public V get(Object pKey) {
    Entry<K, V> vEntry = fEntries.get(pKey);
    return vEntry == null ? null : vEntry.fValue;
  }

  @Override
  public V put(K pKey, V pValue) {
    Entry<K, V> vEntry = fEntries.get(pKey);
    if (vEntry != null) return vEntry.setValue(pValue);
    fEntries.put(pKey, new Entry<K, V>(fRecording, pKey, pValue));
    return null;
  }

  @Override
  public V remove(Object pKey) {
    Object vOld = removeKeyOrNULL(pKey);
    return vOld == NULL ? null : (V) vOld;
  }

  /**
   * Supprime la clé ; retourne l'ancienne valeur, ou {@link IRecordableMap#NULL} si la clé était absente.
   */
  @Override
  public Object removeKeyOrNULL(Object pKey) {
    Entry<K, V> vEntry = fEntries.remove(pKey);
    if (vEntry == null) return NULL;
    onEntryRemoved(vEntry);
    return vEntry.fValue;
  }

  @Override
  public void clear() {
    if (fRecording.isRecording()) {
      for (Entry<K, V> vEntry : fEntries.values())
        onEntryRemoved(vEntry);
    }
    fEntries.clear();
  }

  protected void onEntryRemoved(Entry<K, V> pEntry) {
    if (pEntry.isOriginal()) {
      if (fRemoved == null) fRemoved = new LinkedHashMap<K, V>();
      fRemoved.put(pEntry.fKey, pEntry.getOriginalValue());
    }
  }

  @Override
  public void startRecording() {
    fRemoved = null;
    fRecording.start();
  }

  @Override
  public void resetRecording() {
    fRemoved = null;
    fRecording.reset();
  }

  /**
   * Les entrées originales supprimées depuis {@link #startRecording()}, avec leur valeur originale.
   */
  @Override
  public Iterator<Map.Entry<K, V>> getRemovedOriginalEntries() {
    if (fRemoved == null) return Collections.<Map.Entry<K, V>>emptyList().iterator();
    return fRemoved.entrySet().iterator();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    if (fEntrySet == null) {
      fEntrySet = new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          final Iterator<Entry<K, V>> vIt = fEntries.values().iterator();
          return new Iterator<Map.Entry<K, V>>() {
            protected Entry<K, V> fCurrent;

            @Override
            public boolean hasNext() {
              return vIt.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
              return fCurrent = vIt.next();
            }

            @Override
            public void remove() {
              vIt.remove();
              onEntryRemoved(fCurrent);
              fCurrent = null;
            }
          };
        }

        @Override
        public int size() {
          return fEntries.size();
        }

        @Override
        public boolean contains(Object pO) {
          if (!(pO instanceof Map.Entry)) return false;
          Entry<K, V> vEntry = fEntries.get(((Map.Entry<?, ?>) pO).getKey());
          return vEntry != null && vEntry.equals(pO);
        }

        @Override
        public boolean remove(Object pO) {
          if (!contains(pO)) return false;
          RecordableHashMap.this.remove(((Map.Entry<?, ?>) pO).getKey());
          return true;
        }

        @Override
        public void clear() {
          RecordableHashMap.this.clear();
        }
      };
    }
    return fEntrySet;
  }
}
