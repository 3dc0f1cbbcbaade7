package eu.velvevo.orient.utils.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map triée qui peut enregistrer ses modifications (cf {@link IRecordableMap}) : entre
 * {@link #startRecording()} et {@link #resetRecording()}, elle garde les entrées originales supprimées
 * ({@link #getRemovedEntries()}) et la valeur originale de chaque entrée
 * ({@link IRecordableMapEntry#getOriginalValue()}).
 * Les vues (subMap, headMap, descendingMap...) partagent les entrées et l'enregistrement de la map d'origine.
 */
public class RecordableTreeMap<K, V> extends AbstractMap<K, V> implements NavigableMap<K, V>, IRecordableMap<K, V> {

  /** La map d'origine (this pour elle-même), qui tient l'enregistrement. */
  protected final RecordableTreeMap<K, V> fOwner;

  protected final RecordableMapEntry.Recording fRecording;

  /** Les entrées (toutes pour la map d'origine, celles de la vue sinon). */
  protected final NavigableMap<K, RecordableMapEntry<K, V>> fNodes;

  /** Entrées originales supprimées (clé -> valeur originale) de la map d'origine, null si aucune. */
  protected TreeMap<K, V> fRemoved;

  protected Set<Map.Entry<K, V>> fEntrySet;

  public RecordableTreeMap() {
    this((Comparator<? super K>) null);
  }

  public RecordableTreeMap(Comparator<? super K> pComparator) {
    fOwner = this;
    fRecording = new RecordableMapEntry.Recording();
    fNodes = new TreeMap<K, RecordableMapEntry<K, V>>(pComparator);
  }

  /**
   * Une vue de pOwner sur une partie de ses entrées.
   */
  protected RecordableTreeMap(RecordableTreeMap<K, V> pOwner, NavigableMap<K, RecordableMapEntry<K, V>> pNodes) {
    fOwner = pOwner;
    fRecording = pOwner.fRecording;
    fNodes = pNodes;
  }

  protected RecordableTreeMap<K, V> newView(NavigableMap<K, RecordableMapEntry<K, V>> pNodes) {
    return new RecordableTreeMap<K, V>(fOwner, pNodes);
  }

  // ------------------------------------------------------------------------------------------------
  // Enregistrement
  // ------------------------------------------------------------------------------------------------

  @Override
  public void startRecording() {
    fOwner.fRemoved = null;
    fRecording.start();
  }

  @Override
  public void resetRecording() {
    fOwner.fRemoved = null;
    fRecording.reset();
  }

  /**
   * Les entrées originales supprimées depuis {@link #startRecording()} (clé -> valeur originale), null si pas
   * d'enregistrement en cours.
   */
  public Map<K, V> getRemovedEntries() {
    if (!fRecording.isRecording()) return null;
    if (fOwner.fRemoved == null) return Collections.emptyMap();
    return fOwner.fRemoved;
  }

  @Override
  public Iterator<Map.Entry<K, V>> getRemovedOriginalEntries() {
    if (fOwner.fRemoved == null) return Collections.<Map.Entry<K, V>>emptyList().iterator();
    return fOwner.fRemoved.entrySet().iterator();
  }

  protected void onEntryRemoved(RecordableMapEntry<K, V> pEntry) {
    if (pEntry.isOriginal()) {
      if (fOwner.fRemoved == null) fOwner.fRemoved = new TreeMap<K, V>(fOwner.fNodes.comparator());
      fOwner.fRemoved.put(pEntry.fKey, pEntry.getOriginalValue());
    }
  }

  // ------------------------------------------------------------------------------------------------
  // Map
  // ------------------------------------------------------------------------------------------------

  @Override
  public int size() {
    return fNodes.size();
  }

  @Override
  public boolean isEmpty() {
    return fNodes.isEmpty();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return fNodes.containsKey(pKey);
  }

  @Override
  public V get(Object pKey) {
    RecordableMapEntry<K, V> vEntry = fNodes.get(pKey);
    return vEntry == null ? null : vEntry.fValue;
  }

  @Override
  public V put(K pKey, V pValue) {
    RecordableMapEntry<K, V> vEntry = fNodes.get(pKey);
    if (vEntry != null) return vEntry.setValue(pValue);
    fNodes.put(pKey, new RecordableMapEntry<K, V>(fRecording, pKey, pValue));
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object pKey) {
    Object vOld = removeKeyOrNULL(pKey);
    return vOld == NULL ? null : (V) vOld;
  }

  @Override
  public Object removeKeyOrNULL(Object pKey) {
    // containsKey first : a key out of a view's range must not throw.
    if (!fNodes.containsKey(pKey)) return NULL;
    RecordableMapEntry<K, V> vEntry = fNodes.remove(pKey);
    onEntryRemoved(vEntry);
    return vEntry.fValue;
  }

  @Override
  public void clear() {
    if (fRecording.isRecording()) {
      for (RecordableMapEntry<K, V> vEntry : fNodes.values())
        onEntryRemoved(vEntry);
    }
    fNodes.clear();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    if (fEntrySet == null) {
      fEntrySet = new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          return newEntryIterator(fNodes.values().iterator());
        }

        @Override
        public int size() {
          return fNodes.size();
        }

        @Override
        public boolean contains(Object pO) {
          if (!(pO instanceof Map.Entry)) return false;
          Object vKey = ((Map.Entry<?, ?>) pO).getKey();
          RecordableMapEntry<K, V> vEntry = fNodes.containsKey(vKey) ? fNodes.get(vKey) : null;
          return vEntry != null && vEntry.equals(pO);
        }

        @Override
        public boolean remove(Object pO) {
          if (!contains(pO)) return false;
          RecordableTreeMap.this.remove(((Map.Entry<?, ?>) pO).getKey());
          return true;
        }

        @Override
        public void clear() {
          RecordableTreeMap.this.clear();
        }
      };
    }
    return fEntrySet;
  }

  protected Iterator<Map.Entry<K, V>> newEntryIterator(final Iterator<RecordableMapEntry<K, V>> pIt) {
    return new Iterator<Map.Entry<K, V>>() {
      protected RecordableMapEntry<K, V> fCurrent;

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
        pIt.remove();
        onEntryRemoved(fCurrent);
        fCurrent = null;
      }
    };
  }

  // ------------------------------------------------------------------------------------------------
  // SortedMap / NavigableMap
  // ------------------------------------------------------------------------------------------------

  @Override
  public Comparator<? super K> comparator() {
    return fNodes.comparator();
  }

  @Override
  public K firstKey() {
    return fNodes.firstKey();
  }

  @Override
  public K lastKey() {
    return fNodes.lastKey();
  }

  @Override
  public Map.Entry<K, V> lowerEntry(K pKey) {
    return entryOf(fNodes.lowerEntry(pKey));
  }

  @Override
  public K lowerKey(K pKey) {
    return fNodes.lowerKey(pKey);
  }

  @Override
  public Map.Entry<K, V> floorEntry(K pKey) {
    return entryOf(fNodes.floorEntry(pKey));
  }

  @Override
  public K floorKey(K pKey) {
    return fNodes.floorKey(pKey);
  }

  @Override
  public Map.Entry<K, V> ceilingEntry(K pKey) {
    return entryOf(fNodes.ceilingEntry(pKey));
  }

  @Override
  public K ceilingKey(K pKey) {
    return fNodes.ceilingKey(pKey);
  }

  @Override
  public Map.Entry<K, V> higherEntry(K pKey) {
    return entryOf(fNodes.higherEntry(pKey));
  }

  @Override
  public K higherKey(K pKey) {
    return fNodes.higherKey(pKey);
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    return entryOf(fNodes.firstEntry());
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    return entryOf(fNodes.lastEntry());
  }

  @Override
  public Map.Entry<K, V> pollFirstEntry() {
    RecordableMapEntry<K, V> vEntry = entryOf(fNodes.pollFirstEntry());
    if (vEntry != null) onEntryRemoved(vEntry);
    return vEntry;
  }

  @Override
  public Map.Entry<K, V> pollLastEntry() {
    RecordableMapEntry<K, V> vEntry = entryOf(fNodes.pollLastEntry());
    if (vEntry != null) onEntryRemoved(vEntry);
    return vEntry;
  }

  protected RecordableMapEntry<K, V> entryOf(Map.Entry<K, RecordableMapEntry<K, V>> pNode) {
    return pNode == null ? null : pNode.getValue();
  }

  @Override
  public NavigableMap<K, V> descendingMap() {
    return newView(fNodes.descendingMap());
  }

  @Override
  public Set<K> keySet() {
    return navigableKeySet();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public NavigableSet<K> navigableKeySet() {
    return new TreeSetSc<K>((NavigableMap) this);
  }

  @Override
  public NavigableSet<K> descendingKeySet() {
    return descendingMap().navigableKeySet();
  }

  @Override
  public NavigableMap<K, V> subMap(K pFromKey, boolean pFromInclusive, K pToKey, boolean pToInclusive) {
    return newView(fNodes.subMap(pFromKey, pFromInclusive, pToKey, pToInclusive));
  }

  @Override
  public NavigableMap<K, V> headMap(K pToKey, boolean pInclusive) {
    return newView(fNodes.headMap(pToKey, pInclusive));
  }

  @Override
  public NavigableMap<K, V> tailMap(K pFromKey, boolean pInclusive) {
    return newView(fNodes.tailMap(pFromKey, pInclusive));
  }

  @Override
  public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
    return subMap(pFromKey, true, pToKey, false);
  }

  @Override
  public SortedMap<K, V> headMap(K pToKey) {
    return headMap(pToKey, false);
  }

  @Override
  public SortedMap<K, V> tailMap(K pFromKey) {
    return tailMap(pFromKey, true);
  }
}
