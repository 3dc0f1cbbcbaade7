/*
 * Iterator helpers: a typed empty iterator, and a merge of iterators that are already sorted.
 * UnionSortedIterator keeps each non-empty source beside its current head element. next takes the
 * smallest head and advances every source whose head compares equal to it, which keeps the output
 * sorted and drops elements repeated across sources.
 */
package com.velvevo.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utilitaires sur les itérateurs.
 */
public class CollectionUtil {

  @SuppressWarnings("unchecked")
  public static <E> Iterator<E> emptyIterator() {
    // The cast only adapts the generic type. The iterator never has elements.
    return (Iterator<E>) Collections.emptyIterator();
  }

  /** Union de deux itérateurs triés (voir {@link #newUnionSortedIterator(Collection, Comparator)}). */
  public static <E> Iterator<E> newUnionSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<? super E> pComparator) {
    List<Iterator<E>> vIts = new ArrayList<Iterator<E>>(2);
    vIts.add(pIt1);
    vIts.add(pIt2);
    return newUnionSortedIterator(vIts, pComparator);
  }

  /**
   * Union d'itérateurs triés selon pComparator (ordre naturel si null) : les éléments sortent triés, un élément
   * présent dans plusieurs itérateurs (égal selon le comparateur) ne sort qu'une fois.
   */
  public static <E> Iterator<E> newUnionSortedIterator(Collection<? extends Iterator<E>> pIterators, Comparator<? super E> pComparator) {
    return new UnionSortedIterator<E>(pIterators, pComparator);
  }

  protected static class UnionSortedIterator<E> implements Iterator<E> {
    /**
     * Parallel to fHeads: fHeads.get(i) is the next unreturned element of fIts.get(i). A source is
     * removed from both lists once it is exhausted.
     */
    protected final List<Iterator<E>> fIts = new ArrayList<Iterator<E>>();
    protected final List<E> fHeads = new ArrayList<E>();
    protected final Comparator<? super E> fComparator;

    @SuppressWarnings("unchecked")
    public UnionSortedIterator(Collection<? extends Iterator<E>> pIterators, Comparator<? super E> pComparator) {
      // Natural order needs Comparable elements; otherwise compare throws ClassCastException.
      fComparator = pComparator != null ? pComparator : (Comparator<? super E>) Comparator.naturalOrder();
      for (Iterator<E> vIt : pIterators) {
        // Null and empty iterators are dropped here, so hasNext only has to check that a source
        // remains.
        if (vIt != null && vIt.hasNext()) {
          fIts.add(vIt);
          fHeads.add(vIt.next());
        }
      }
    }

    @Override
    public boolean hasNext() {
      return !fIts.isEmpty();
    }

    @Override
    public E next() {
      if (fIts.isEmpty()) throw new NoSuchElementException();
      int vMin = 0;
      // Linear scan over the heads. On ties the lowest index wins.
      for (int i = 1; i < fHeads.size(); i++) {
        if (fComparator.compare(fHeads.get(i), fHeads.get(vMin)) < 0) vMin = i;
      }
      E vResult = fHeads.get(vMin);
      // Walks backwards so that remove(i) does not shift indices still to be visited. For example,
      // heads [1,3,1] return 1 and advance sources 0 and 2. A source holding 1,1 still yields 1
      // twice, because only its head moves on.
      for (int i = fHeads.size() - 1; i >= 0; i--) {
        if (fComparator.compare(fHeads.get(i), vResult) == 0) {
          Iterator<E> vIt = fIts.get(i);
          if (vIt.hasNext()) {
            fHeads.set(i, vIt.next());
          } else {
            fIts.remove(i);
            fHeads.remove(i);
          }
        }
      }
      return vResult;
    }
  }
}
