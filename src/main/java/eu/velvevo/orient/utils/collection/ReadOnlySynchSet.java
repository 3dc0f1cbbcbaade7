/*
 * Set form of the read-only locked collection. Every query, including iteration, is inherited and
 * runs under the shared lock, and every mutator throws.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Un set en lecture seule toute bête
 */
public class ReadOnlySynchSet<E> extends ReadOnlySynchCollection<E> implements Set<E> {

  public ReadOnlySynchSet(Set<E> p, Lock pLock) {
    super(p, pLock);
  }

  @Override
  public ReadOnlySynchIterator<E> iterator() {
    return super.iterator();
  }
}
