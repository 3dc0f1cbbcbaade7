/*
 * Keeps a navigable set as the key set of a backing map, with each element mapped to PRESENT.
 * Every query, range view and iterator delegates to m, so a view set wraps a view map and writes
 * through to it. When m is a RecordableTreeMap, removals made through the set, its iterators or
 * its poll methods are recorded by that map.
 */
package eu.velvevo.orient.utils.collection;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedSet;

/**
 * Un ensemble trié (comme java.util.TreeSet) dont la map support {@link #m} est accessible aux classes
 * dérivées. Par défaut, cette map est une {@link RecordableTreeMap} (cf {@link RecordableTreeSet}) ; c'est
 * aussi la vue des clés d'une RecordableTreeMap.
 */
public class TreeSetSc<E> extends AbstractSet<E> implements NavigableSet<E> {

  /** Valeur associée aux éléments dans la map support. */
  protected static final Object PRESENT = Boolean.TRUE;

  /** La map support : ses clés sont les éléments. */
  protected NavigableMap<E, Object> m;

  /**
   * Wraps the given map without copying it; used for range views and for the key set of a
   * RecordableTreeMap.
   */
  protected TreeSetSc(NavigableMap<E, Object> pMap) {
    m = pMap;
  }

  public TreeSetSc() {
    this(new RecordableTreeMap<E, Object>());
  }

  public TreeSetSc(Comparator<? super E> pComparator) {
    this(new RecordableTreeMap<E, Object>(pComparator));
  }

  /**
   * Elements go in one by one through add, so duplicates collapse and the order comes from natural
   * ordering.
   */
  public TreeSetSc(Collection<? extends E> pC) {
    this();
    addAll(pC);
  }

  /**
   * Takes the source comparator first, so the copy keeps the same ordering and the same notion of
   * equal elements.
   */
  public TreeSetSc(SortedSet<E> pS) {
    this(pS.comparator());
    addAll(pS);
  }

  @Override
  public Iterator<E> iterator() {
    return keys(m.entrySet().iterator());
  }

  @Override
  public Iterator<E> descendingIterator() {
    return keys(m.descendingMap().entrySet().iterator());
  }

  /**
   * Adapts an entry iterator to one over keys. Because remove delegates, removing through a
   * RecordableTreeMap entry iterator records the removed original entry.
   */
  protected Iterator<E> keys(final Iterator<Map.Entry<E, Object>> pIt) {
    return new Iterator<E>() {
      @Override
      public boolean hasNext() {
        return pIt.hasNext();
      }

      @Override
      public E next() {
        return pIt.next().getKey();
      }

      @Override
      public void remove() {
        pIt.remove();
      }
    };
  }

  @Override
  public int size() {
    return m.size();
  }

  @Override
  public boolean isEmpty() {
    return m.isEmpty();
  }

  @Override
  public boolean contains(Object pO) {
    return m.containsKey(pO);
  }

  @Override
  public boolean add(E pE) {
    // put returns the previous value: adding 3 twice gives null and then PRESENT, so true and then
    // false.
    return m.put(pE, PRESENT) == null;
  }

  @Override
  public boolean remove(Object pO) {
    // containsKey is checked first because the map's remove return value cannot tell an absent key
    // from a key mapped to null.
    if (!m.containsKey(pO)) return false;
    m.remove(pO);
    return true;
  }

  @Override
  public void clear() {
    m.clear();
  }

  @Override
  public Comparator<? super E> comparator() {
    return m.comparator();
  }

  @Override
  public E first() {
    // Throws NoSuchElementException on an empty set, whereas lower, floor, ceiling and higher
    // return null when no element fits.
    return m.firstKey();
  }

  @Override
  public E last() {
    return m.lastKey();
  }

  @Override
  public E lower(E pE) {
    return m.lowerKey(pE);
  }

  @Override
  public E floor(E pE) {
    return m.floorKey(pE);
  }

  @Override
  public E ceiling(E pE) {
    return m.ceilingKey(pE);
  }

  @Override
  public E higher(E pE) {
    return m.higherKey(pE);
  }

  @Override
  public E pollFirst() {
    // Removes and returns the first element, or null when the set is empty.
    Map.Entry<E, ?> vEntry = m.pollFirstEntry();
    return vEntry == null ? null : vEntry.getKey();
  }

  @Override
  public E pollLast() {
    Map.Entry<E, ?> vEntry = m.pollLastEntry();
    return vEntry == null ? null : vEntry.getKey();
  }

  @Override
  public NavigableSet<E> descendingSet() {
    // Wraps the map's reversed view, so iteration and navigation run in descending order over the
    // same elements.
    return new TreeSetSc<E>(m.descendingMap());
  }

  @Override
  public NavigableSet<E> subSet(E pFromElement, boolean pFromInclusive, E pToElement, boolean pToInclusive) {
    return new TreeSetSc<E>(m.subMap(pFromElement, pFromInclusive, pToElement, pToInclusive));
  }

  @Override
  public NavigableSet<E> headSet(E pToElement, boolean pInclusive) {
    return new TreeSetSc<E>(m.headMap(pToElement, pInclusive));
  }

  @Override
  public NavigableSet<E> tailSet(E pFromElement, boolean pInclusive) {
    return new TreeSetSc<E>(m.tailMap(pFromElement, pInclusive));
  }

  @Override
  public SortedSet<E> subSet(E pFromElement, E pToElement) {
    // The range is half-open: from elements 1 to 5, subSet(2, 4) holds 2 and 3.
    return subSet(pFromElement, true, pToElement, false);
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    return headSet(pToElement, false);
  }

  @Override
  public SortedSet<E> tailSet(E pFromElement) {
    return tailSet(pFromElement, true);
  }
}
