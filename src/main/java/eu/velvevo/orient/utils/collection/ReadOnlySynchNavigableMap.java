/*
 * Extends the read-only map wrapper with the ONavigableMap queries. Each lookup casts the stored
 * map back to ONavigableMap, which holds because the only constructor accepts that type, and runs
 * under the shared lock. Range views (head, tail, sub and descending) return new wrappers over the
 * underlying range view with the same lock, so a sub-map and its parent serialize on one lock and
 * all stay read-only. pollFirstEntry and pollLastEntry throw. The descending key set and
 * descending map are cached in volatile fields, while range views and navigableKeySet are rebuilt
 * on every call.
 */
package eu.velvevo.orient.utils.collection;

import com.orientechnologies.common.collection.ONavigableMap;
import com.orientechnologies.common.collection.ONavigableSet;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.locks.Lock;

public class ReadOnlySynchNavigableMap<K, V> extends ReadOnlySynchMap<K, V> implements ONavigableMap<K, V> {


  /**
   * Lazily built wrappers for the reversed views, null until descendingKeySet or descendingMap is
   * first called.
   */
  protected volatile ONavigableSet<K>                             fDescendingKeySet;
  protected volatile ReadOnlySynchNavigableMap<K, V> fDescendingMap;



  public ReadOnlySynchNavigableMap(ONavigableMap<K, V> pMap, Lock pLock) {
    super(pMap, pLock);
  }

  @Override
  public java.util.Map.Entry<K, V> ceilingEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).ceilingEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K ceilingKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).ceilingKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Comparator<? super K> comparator() {
    // Read without taking the lock, unlike the other queries.
    return ((ONavigableMap<K, V>) fMap).comparator();
  }

  @Override
  public ONavigableSet<K> descendingKeySet() {
    if (fDescendingKeySet == null) {
      fDescendingKeySet = new ReadOnlySynchNavigableSet<K>(((ONavigableMap<K, V>) fMap).descendingKeySet(), fLock);
    }
    return fDescendingKeySet;
  }

  @Override
  public ONavigableMap<K, V> descendingMap() {
    if (fDescendingMap == null) {
      // The reversed map is itself wrapped as a ReadOnlySynchNavigableMap, so calling
      // descendingMap on it builds a further wrapper on first use.
      fDescendingMap = new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).descendingMap(), fLock);
    }
    return fDescendingMap;
  }

  @Override
  public java.util.Map.Entry<K, V> firstEntry() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).firstEntry();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K firstKey() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).firstKey();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public java.util.Map.Entry<K, V> floorEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).floorEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K floorKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).floorKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ONavigableMap<K, V> headMap(K pToKey, boolean pInclusive) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).headMap(pToKey, pInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> headMap(K pToKey) {
    // The one-argument SortedMap form uses an exclusive upper bound: headMap(5) over keys 3, 5, 7
    // holds only 3.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).headMap(pToKey, false), fLock);
  }

  @Override
  public java.util.Map.Entry<K, V> higherEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).higherEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K higherKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).higherKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public java.util.Map.Entry<K, V> lastEntry() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).lastEntry();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K lastKey() {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).lastKey();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public java.util.Map.Entry<K, V> lowerEntry(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).lowerEntry(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public K lowerKey(K pKey) {
    fLock.lock();
    try {
      return ((ONavigableMap<K, V>) fMap).lowerKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ONavigableSet<K> navigableKeySet() {
    // Not cached, unlike descendingKeySet: each call builds a new wrapper over the underlying key
    // view.
    return new ReadOnlySynchNavigableSet<K>(((ONavigableMap<K, V>) fMap).navigableKeySet(), fLock);
  }

  @Override
  public java.util.Map.Entry<K, V> pollFirstEntry() {
    // Polling removes an entry, so it is refused like the other mutators.
    throw new UnsupportedOperationException();
  }

  @Override
  public java.util.Map.Entry<K, V> pollLastEntry() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ONavigableMap<K, V> subMap(K pFromKey, boolean pFromInclusive, K pToKey, boolean pToInclusive) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).subMap(pFromKey, pFromInclusive, pToKey, pToInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
    // The SortedMap subMap is half-open, with the lower bound inclusive and the upper bound
    // exclusive: subMap(3, 7) over keys 3, 5, 7 keeps 3 and 5.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).subMap(pFromKey, true, pToKey, false), fLock);
  }

  @Override
  public ONavigableMap<K, V> tailMap(K pFromKey, boolean pInclusive) {
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).tailMap(pFromKey, pInclusive), fLock);
  }

  @Override
  public SortedMap<K, V> tailMap(K pFromKey) {
    // The lower bound is inclusive, as SortedMap requires: tailMap(5) over keys 3, 5, 7 keeps 5
    // and 7.
    return new ReadOnlySynchNavigableMap<K, V>(((ONavigableMap<K, V>) fMap).tailMap(pFromKey, true), fLock);
  }

}
