package eu.velvevo.orient.utils.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base des maps qui peuvent enregistrer leurs modifications (cf {@link IRecordableMap}) : les entrées
 * ({@link RecordableMapEntry}, une par clé) sont tenues par {@link #getNodes()} ; entre {@link #startRecording()}
 * et {@link #resetRecording()}, la map d'origine ({@link #getOwner()}) garde les entrées originales supprimées.
 */
public abstract class RecordableMapAbstract<K, V, E extends RecordableMapEntry<K, V>> extends AbstractMap<K, V> implements IRecordableMap<K, V> {

  /**
   * Shared with every entry, and for a tree map with its views, so they all see one recording
   * state.
   */
  protected final RecordableMapEntry.Recording fRecording;

  /** Entrées originales supprimées (clé -> valeur originale) de la map d'origine, null si aucune. */
  protected Map<K, V> fRemoved;

  protected Set<Map.Entry<K, V>> fEntrySet;

  protected RecordableMapAbstract(RecordableMapEntry.Recording pRecording) {
    fRecording = pRecording;
  }

  /** Les entrées de cette map, par clé. */
  protected abstract Map<K, E> getNodes();

  protected abstract E newEntry(K pKey, V pValue);

  /** Nouvelle map des entrées originales supprimées. */
  protected abstract Map<K, V> newRemovedMap();

  /** La map qui tient l'enregistrement (this pour elle-même). */
  protected RecordableMapAbstract<K, V, E> getOwner() {
    return this;
  }

  // ------------------------------------------------------------------------------------------------
  // Enregistrement
  // ------------------------------------------------------------------------------------------------

  @Override
  public void startRecording() {
    // The owner's removed list is dropped, and the new generation makes every existing entry
    // original with its current value.
    getOwner().fRemoved = null;
    fRecording.start();
  }

  @Override
  public void resetRecording() {
    getOwner().fRemoved = null;
    fRecording.reset();
  }

  /**
   * Les entrées originales supprimées depuis {@link #startRecording()}, avec leur valeur originale.
   */
  @Override
  public Iterator<Map.Entry<K, V>> getRemovedOriginalEntries() {
    Map<K, V> vRemoved = getOwner().fRemoved;
    if (vRemoved == null) return Collections.<Map.Entry<K, V>>emptyList().iterator();
    return vRemoved.entrySet().iterator();
  }

  /**
   * Only original entries are kept; one added during the recording and then removed leaves no
   * trace. A key is stored at most once per recording, since a re-added entry is never original.
   */
  protected void onEntryRemoved(E pEntry) {
    if (pEntry.isOriginal()) {
      RecordableMapAbstract<K, V, E> vOwner = getOwner();
      if (vOwner.fRemoved == null) vOwner.fRemoved = vOwner.newRemovedMap();
      vOwner.fRemoved.put(pEntry.fKey, pEntry.getOriginalValue());
    }
  }

  // ------------------------------------------------------------------------------------------------
  // Map
  // ------------------------------------------------------------------------------------------------

  @Override
  public int size() {
    return getNodes().size();
  }

  @Override
  public boolean isEmpty() {
    return getNodes().isEmpty();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return getNodes().containsKey(pKey);
  }

  @Override
  public V get(Object pKey) {
    E vEntry = getNodes().get(pKey);
    return vEntry == null ? null : vEntry.fValue;
  }

  @Override
  public V put(K pKey, V pValue) {
    E vEntry = getNodes().get(pKey);
    // Existing key: the entry is kept, and setValue saves its original value on the first change.
    if (vEntry != null) return vEntry.setValue(pValue);
    getNodes().put(pKey, newEntry(pKey, pValue));
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object pKey) {
    Object vOld = removeKeyOrNULL(pKey);
    // NULL tells an absent key from one mapped to null; remove returns null for both.
    return vOld == NULL ? null : (V) vOld;
  }

  /**
   * Supprime la clé ; retourne l'ancienne valeur, ou {@link IRecordableMap#NULL} si la clé était absente.
   */
  @Override
  public Object removeKeyOrNULL(Object pKey) {
    // containsKey first : a key out of a view's range must not throw.
    if (!getNodes().containsKey(pKey)) return NULL;
    E vEntry = getNodes().remove(pKey);
    onEntryRemoved(vEntry);
    return vEntry.fValue;
  }

  @Override
  public void clear() {
    // Outside a recording no entry is original, so the loop is skipped.
    if (fRecording.isRecording()) {
      for (E vEntry : getNodes().values())
        onEntryRemoved(vEntry);
    }
    getNodes().clear();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    if (fEntrySet == null) {
      fEntrySet = new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          // The live entries are returned, so setValue on them is recorded like put.
          return newEntryIterator(getNodes().values().iterator());
        }

        @Override
        public int size() {
          return getNodes().size();
        }

        @Override
        public boolean contains(Object pO) {
          if (!(pO instanceof Map.Entry)) return false;
          Object vKey = ((Map.Entry<?, ?>) pO).getKey();
          E vEntry = getNodes().containsKey(vKey) ? getNodes().get(vKey) : null;
          return vEntry != null && vEntry.equals(pO);
        }

        @Override
        public boolean remove(Object pO) {
          // Goes through the map's remove so the removed entry is recorded.
          if (!contains(pO)) return false;
          RecordableMapAbstract.this.remove(((Map.Entry<?, ?>) pO).getKey());
          return true;
        }

        @Override
        public void clear() {
          RecordableMapAbstract.this.clear();
        }
      };
    }
    return fEntrySet;
  }

  protected Iterator<Map.Entry<K, V>> newEntryIterator(final Iterator<E> pIt) {
    return new Iterator<Map.Entry<K, V>>() {
      protected E fCurrent;

      @Override
      public boolean hasNext() {
        return pIt.hasNext();
      }

      @Override
      public Map.Entry<K, V> next() {
        return fCurrent = pIt.next();
      }

      @Override
      public void remove() {
        // The underlying remove runs first: if it throws, as on a second call, nothing is recorded
        // twice.
        pIt.remove();
        onEntryRemoved(fCurrent);
        fCurrent = null;
      }
    };
  }
}
