/*
 * Read-only map wrapper in which lookups take the shared lock, delegate to the wrapped map and
 * unlock in a finally block, while put, putAll, remove and clear throw
 * UnsupportedOperationException. The entry set, key set and values are wrapped in ReadOnlySynchSet
 * or ReadOnlySynchCollection with the same lock, so reads through those views serialize with reads
 * on the map. Each view wrapper is built on first request and kept in a volatile field for later
 * calls.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Une map en lecture seule synchronisée toute bête
 */
public class ReadOnlySynchMap<K, V> implements Map<K, V> {

  protected Lock                                 fLock;
  protected Map<K, V>                            fMap;

  /**
   * Cached view wrappers, null until the matching accessor is first called.
   */
  protected volatile Set<java.util.Map.Entry<K, V>> fEntrySet;
  protected volatile Set<K>                      fKeySet;
  protected volatile Collection<V>               fValues;


  public ReadOnlySynchMap(Map<K, V> pMap, Lock pLock) {
    fMap = pMap;
    fLock = pLock;
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(Object pKey) {
    fLock.lock();
    try {
      return fMap.containsKey(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean containsValue(Object pValue) {
    fLock.lock();
    try {
      return fMap.containsValue(pValue);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    // The null check is made without the lock. Two threads arriving together may each build a
    // wrapper, with one overwriting the other, but both wrap the same underlying view with the
    // same lock.
    if (fEntrySet == null) {
      fEntrySet = new ReadOnlySynchSet<java.util.Map.Entry<K, V>>(fMap.entrySet(), fLock);
    }
    return fEntrySet;
  }

  @Override
  public V get(Object pKey) {
    fLock.lock();
    try {
      return fMap.get(pKey);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean isEmpty() {
    fLock.lock();
    try {
      return fMap.isEmpty();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Set<K> keySet() {
    if (fKeySet == null) {
      fKeySet = new ReadOnlySynchSet<K>(fMap.keySet(), fLock);
    }
    return fKeySet;
  }

  @Override
  public V put(K pKey, V pValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> pM) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(Object pKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    fLock.lock();
    try {
      return fMap.size();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Collection<V> values() {
    if (fValues == null) {
      // Values may repeat, so they are wrapped as a plain collection rather than as a set.
      fValues = new ReadOnlySynchCollection<V>(fMap.values(), fLock);
    }
    return fValues;
  }

  @Override
  public boolean equals(Object pO) {
    fLock.lock();
    try {
      return fMap.equals(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public int hashCode() {
    fLock.lock();
    try {
      return fMap.hashCode();
    } finally {
      fLock.unlock();
    }
  }

}
