/*
 * Adds the ONavigableSet queries to the read-only set wrapper. Element lookups such as ceiling,
 * floor, higher, lower, first and last cast the stored collection back to ONavigableSet, which the
 * constructor guarantees, and run under the shared lock. pollFirst and pollLast throw
 * UnsupportedOperationException. Range views and the descending iterator are wrapped fresh on each
 * call with the same lock, while the descending set is built once and cached.
 */
package eu.velvevo.orient.utils.collection;

import com.orientechnologies.common.collection.ONavigableSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;

/**
 * Un navigable set en lecture seule toute bête
 */
public class ReadOnlySynchNavigableSet<E> extends ReadOnlySynchSet<E> implements ONavigableSet<E> {

  /**
   * Null until descendingSet is first called, then reused.
   */
  protected volatile ONavigableSet<E> fDescendingSet;


  public ReadOnlySynchNavigableSet(ONavigableSet<E> p, Lock pLock) {
    super(p, pLock);
  }

  @Override
  public E ceiling(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).ceiling(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public Comparator<? super E> comparator() {
    // Read without the lock, unlike the element queries.
    return ((ONavigableSet<E>) fSub).comparator();
  }

  @Override
  public Iterator<E> descendingIterator() {
    // Returns a ReadOnlySynchIterator, so reverse iteration also locks per step and refuses
    // remove.
    return new ReadOnlySynchIterator<E>(((ONavigableSet<E>) fSub).descendingIterator(), fLock);
  }

  @Override
  public ONavigableSet<E> descendingSet() {
    if (fDescendingSet == null) {
      fDescendingSet = new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).descendingSet(), fLock);
    }
    return fDescendingSet;
  }

  @Override
  public E first() {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).first();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E floor(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).floor(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public ONavigableSet<E> headSet(E pToElement, boolean pInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).headSet(pToElement, pInclusive), fLock);
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    // The SortedSet form is exclusive at the top: headSet(5) over 3, 5, 7 yields only 3.
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).headSet(pToElement, false), fLock);
  }

  @Override
  public E higher(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).higher(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E last() {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).last();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E lower(E pE) {
    fLock.lock();
    try {
      return ((ONavigableSet<E>) fSub).lower(pE);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E pollFirst() {
    throw new UnsupportedOperationException();
  }

  @Override
  public E pollLast() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ONavigableSet<E> subSet(E pFromElement, boolean pFromInclusive, E pToElement, boolean pToInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).subSet(pFromElement, pFromInclusive, pToElement, pToInclusive), fLock);
  }

  @Override
  public SortedSet<E> subSet(E pFromElement, E pToElement) {
    // The lower bound is inclusive and the upper bound exclusive: subSet(3, 7) over 3, 5, 7 yields
    // 3 and 5.
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).subSet(pFromElement, true, pToElement, false), fLock);
  }

  @Override
  public ONavigableSet<E> tailSet(E pFromElement, boolean pInclusive) {
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).tailSet(pFromElement, pInclusive), fLock);
  }

  @Override
  public SortedSet<E> tailSet(E pFromElement) {
    // The lower bound is inclusive: tailSet(5) over 3, 5, 7 yields 5 and 7.
    return new ReadOnlySynchNavigableSet<E>(((ONavigableSet<E>) fSub).tailSet(pFromElement, true), fLock);
  }

}
