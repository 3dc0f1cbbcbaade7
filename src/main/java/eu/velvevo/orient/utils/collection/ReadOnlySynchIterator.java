/*
 * Iterator wrapper that takes the shared lock around each hasNext and next call, and rejects both
 * remove and the OLazyIterator update with UnsupportedOperationException. The lock is released
 * between calls, so a hasNext followed by a next is two separate locked steps.
 */
package eu.velvevo.orient.utils.collection;

import com.orientechnologies.common.collection.OLazyIterator;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**
 * Un iterateur en lecture seule hyper bête
 */
public class ReadOnlySynchIterator<E> implements OLazyIterator<E> {

  protected Lock       fLock;
  protected Iterator<E> fSet;

  public ReadOnlySynchIterator(Iterator<E> p, Lock pLock) {
    fSet = p;
    fLock = pLock;
  }

  @Override
  public boolean hasNext() {
    fLock.lock();
    try {
      return fSet.hasNext();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public E next() {
    fLock.lock();
    try {
      return fSet.next();
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public E update(E iValue) {
    throw new UnsupportedOperationException();
  }

}
