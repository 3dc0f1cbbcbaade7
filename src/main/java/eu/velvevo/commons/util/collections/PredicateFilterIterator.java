package eu.velvevo.commons.util.collections;

import java.util.Iterator;

/**
 * Itérateur ne rendant que les éléments d'un autre itérateur qui satisfont un prédicat. Le prédicat
 * est donné au constructeur, ou la sous-classe redéfinit match(). Les éléments null sont ignorés.
 */
public class PredicateFilterIterator<E> extends IteratorBufferedNextBase<E> {

  protected Iterator<? extends E> fFrom;

  protected IPredicate<? super E> fPredicate;

  /**
   * La sous-classe redéfinit match().
   */
  public PredicateFilterIterator(Iterator<? extends E> pFrom) {
    fFrom = pFrom;
  }

  public PredicateFilterIterator(Iterator<? extends E> pFrom, IPredicate<? super E> pPredicate) {
    fFrom = pFrom;
    fPredicate = pPredicate;
  }

  /**
   * Pour une sous-classe qui est elle-même le prédicat.
   * @return this
   */
  @SuppressWarnings("unchecked")
  public PredicateFilterIterator<E> setPredicateAsSelf() {
    // The cast succeeds only if the subclass implements IPredicate; otherwise a ClassCastException
    // is thrown here.
    fPredicate = (IPredicate<? super E>) this;
    return this;
  }

  /**
   * @return true si l'élément doit être rendu.
   */
  public boolean match(E pEntry) {
    // Without a predicate given to the constructor or set by setPredicateAsSelf, fPredicate is
    // null here, so a subclass must override this method.
    return fPredicate.match(pEntry);
  }

  @Override
  public boolean hasNext() {
    // Pulls from the source until a matching element is buffered, so repeated hasNext calls read
    // nothing more while fNext is set. Null elements are skipped, since null in fNext means
    // nothing is buffered.
    while (fNext == null && fFrom.hasNext()) {
      E vEntry = fFrom.next();
      if (vEntry != null && match(vEntry)) fNext = vEntry;
    }
    return fNext != null;
  }
}
