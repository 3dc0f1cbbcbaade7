/*
 * Keeps a sorted map whose entries remember their value from the start of recording, and whose
 * views write through to one shared tree. The root instance owns a TreeMap from each key to its
 * RecordableMapEntry. Each view wraps a range or reversed view of that tree, together with the
 * owner pointer and the owner's Recording, so a removal made through any view lands in the owner's
 * removed map via onEntryRemoved. Navigation methods unwrap tree nodes to the stored entries
 * themselves, so calling setValue on a returned entry is recorded too.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Collections;
import java.util.Comparator;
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
public class RecordableTreeMap<K, V> extends RecordableMapAbstract<K, V, RecordableMapEntry<K, V>> implements NavigableMap<K, V> {

  /** La map d'origine (this pour elle-même), qui tient l'enregistrement. */
  protected final RecordableTreeMap<K, V> fOwner;

  /** Les entrées (toutes pour la map d'origine, celles de la vue sinon). */
  protected final NavigableMap<K, RecordableMapEntry<K, V>> fNodes;

  /**
   * With a null comparator, the TreeMap orders keys by their natural ordering.
   */
  public RecordableTreeMap() {
    this((Comparator<? super K>) null);
  }

  /**
   * The root is its own owner and creates the single Recording that all its views and entries
   * share.
   */
  public RecordableTreeMap(Comparator<? super K> pComparator) {
    super(new RecordableMapEntry.Recording());
    fOwner = this;
    fNodes = new TreeMap<K, RecordableMapEntry<K, V>>(pComparator);
  }

  /**
   * Une vue de pOwner sur une partie de ses entrées.
   */
  protected RecordableTreeMap(RecordableTreeMap<K, V> pOwner, NavigableMap<K, RecordableMapEntry<K, V>> pNodes) {
    // Sharing the owner's Recording keeps generations consistent: entries created through the view
    // and the owner's own entries are checked against the same generation counter.
    super(pOwner.fRecording);
    fOwner = pOwner;
    fNodes = pNodes;
  }

  /**
   * Always passes the root owner, never this, so a view of a view still records its removals in
   * the root's removed map.
   */
  protected RecordableTreeMap<K, V> newView(NavigableMap<K, RecordableMapEntry<K, V>> pNodes) {
    return new RecordableTreeMap<K, V>(fOwner, pNodes);
  }

  @Override
  protected Map<K, RecordableMapEntry<K, V>> getNodes() {
    return fNodes;
  }

  @Override
  protected RecordableMapEntry<K, V> newEntry(K pKey, V pValue) {
    return new RecordableMapEntry<K, V>(fRecording, pKey, pValue);
  }

  @Override
  protected Map<K, V> newRemovedMap() {
    // Uses the root comparator even when called from a descending view, so getRemovedEntries lists
    // keys in the root's ascending order.
    return new TreeMap<K, V>(fOwner.fNodes.comparator());
  }

  @Override
  protected RecordableTreeMap<K, V> getOwner() {
    return fOwner;
  }

  /**
   * Les entrées originales supprimées depuis {@link #startRecording()} (clé -> valeur originale), null si pas
   * d'enregistrement en cours.
   */
  public Map<K, V> getRemovedEntries() {
    // There are three cases: null when not recording, an empty map when recording but nothing has
    // been removed, and otherwise the owner's own map, which later removals keep filling.
    if (!fRecording.isRecording()) return null;
    if (fOwner.fRemoved == null) return Collections.emptyMap();
    return fOwner.fRemoved;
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
    // Throws NoSuchElementException from the TreeMap when the map or view is empty.
    return fNodes.firstKey();
  }

  @Override
  public K lastKey() {
    return fNodes.lastKey();
  }

  @Override
  public Map.Entry<K, V> lowerEntry(K pKey) {
    // Returns the stored entry, not a copy, so its setValue keeps the original value while
    // recording.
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
    // The node is already out of the tree when polled records it, and only an entry that existed
    // at startRecording goes into the removed map.
    return polled(entryOf(fNodes.pollFirstEntry()));
  }

  @Override
  public Map.Entry<K, V> pollLastEntry() {
    return polled(entryOf(fNodes.pollLastEntry()));
  }

  /** pEntry, retirée par pollFirstEntry/pollLastEntry (null si la map était vide). */
  protected RecordableMapEntry<K, V> polled(RecordableMapEntry<K, V> pEntry) {
    if (pEntry != null) onEntryRemoved(pEntry);
    return pEntry;
  }

  /**
   * A null node, such as from an empty map or when no key is in range, gives null.
   */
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
    // The raw cast is needed because TreeSetSc takes a map to Object. The set copies nothing, so
    // removing a key through it goes through this map and is recorded.
    return new TreeSetSc<K>((NavigableMap) this);
  }

  @Override
  public NavigableSet<K> descendingKeySet() {
    // Returns the keys of the reversed view, in descending order.
    return descendingMap().navigableKeySet();
  }

  @Override
  public NavigableMap<K, V> subMap(K pFromKey, boolean pFromInclusive, K pToKey, boolean pToInclusive) {
    // A put through the view with a key outside its range throws IllegalArgumentException from the
    // TreeMap range view.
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
    // The range is half-open: with keys 1 to 5, subMap(2, 4) holds 2 and 3.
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
