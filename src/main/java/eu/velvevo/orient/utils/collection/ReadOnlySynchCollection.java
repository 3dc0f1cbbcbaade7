/*
 * Wraps a collection so that every query runs under a lock supplied by the caller, while every
 * mutator throws UnsupportedOperationException. The wrapped collection is kept by reference, so
 * this is a live view: whoever holds the original can still change it, and each call here sees the
 * current contents. Each query takes the lock, delegates, and releases the lock in a finally
 * block, so an exception from the delegate never leaves the lock held. Iteration is handed to
 * ReadOnlySynchIterator with the same lock.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Collection;
import java.util.concurrent.locks.Lock;

/**
 * Une collection en lecture seule synchronisée toute bête
 */
public class ReadOnlySynchCollection<E> implements Collection<E> {

  /**
   * Shared with every iterator and view built from this wrapper, so all of them serialize on one
   * lock.
   */
  protected Lock     fLock;
  protected Collection<E> fSub;

  public ReadOnlySynchCollection(Collection<E> p, Lock pLock) {
    fSub = p;
    fLock = pLock;
  }

  @Override
  public boolean add(E pE) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean contains(Object pO) {
    fLock.lock();
    try {
      return fSub.contains(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    fLock.lock();
    try {
      return fSub.containsAll(pC);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean isEmpty() {
    fLock.lock();
    try {
      return fSub.isEmpty();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ReadOnlySynchIterator<E> iterator() {
    // The underlying iterator is obtained without the lock. The lock is then taken separately for
    // each hasNext and next, not for the whole loop, so another lock holder may change the
    // collection between two steps.
    return new ReadOnlySynchIterator<E>(fSub.iterator(), fLock);
  }

  @Override
  public boolean remove(Object pO) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    fLock.lock();
    try {
      return fSub.size();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Object[] toArray() {
    fLock.lock();
    try {
      return fSub.toArray();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public <T> T[] toArray(T[] pA) {
    fLock.lock();
    try {
      return fSub.toArray(pA);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean equals(Object pO) {
    fLock.lock();
    try {
      return fSub.equals(pO);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public int hashCode() {
    fLock.lock();
    try {
      return fSub.hashCode();
    } finally {
      fLock.unlock();
    }
  }
}
