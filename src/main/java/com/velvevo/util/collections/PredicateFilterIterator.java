package com.velvevo.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Itérateur ne retenant que les éléments d'un itérateur source qui satisfont un prédicat.
 * Le prédicat peut être l'itérateur lui-même (sous-classe implémentant {@link Predicate}, voir
 * {@link #setPredicateAsSelf()}).
 */
public class PredicateFilterIterator<E> implements Iterator<E> {

  protected Iterator<E> fSubIt;

  protected Predicate<? super E> fPredicate;

  protected E fNext;

  /**
   * True while fNext holds a matching entry that has not been returned yet.
   */
  protected boolean fHasNext = false;

  public PredicateFilterIterator(Iterator<E> pSubIt) {
    fSubIt = pSubIt;
  }

  public PredicateFilterIterator(Iterator<E> pSubIt, Predicate<? super E> pPredicate) {
    fSubIt = pSubIt;
    fPredicate = pPredicate;
  }

  public PredicateFilterIterator<E> setPredicate(Predicate<? super E> pPredicate) {
    fPredicate = pPredicate;
    return this;
  }

  /** Utilise cet itérateur comme prédicat (il doit implémenter {@link Predicate}). */
  @SuppressWarnings("unchecked")
  public PredicateFilterIterator<E> setPredicateAsSelf() {
    // The subclass must implement Predicate, or this cast fails.
    fPredicate = (Predicate<? super E>) this;
    return this;
  }

  @Override
  public boolean hasNext() {
    // Consumes source entries until one matches. Repeated hasNext calls do not move past a pending
    // entry.
    while (!fHasNext && fSubIt.hasNext()) {
      E vEntry = fSubIt.next();
      // Without a predicate every entry passes.
      if (fPredicate == null || fPredicate.match(vEntry)) {
        fNext = vEntry;
        fHasNext = true;
      }
    }
    return fHasNext;
  }

  @Override
  public E next() {
    if (!hasNext()) throw new NoSuchElementException();
    fHasNext = false;
    E vResult = fNext;
    // Cleared so the iterator keeps no reference to an entry it has returned.
    fNext = null;
    return vResult;
  }
}
