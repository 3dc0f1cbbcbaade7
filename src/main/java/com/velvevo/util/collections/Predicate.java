package com.velvevo.util.collections;

/**
 * Prédicat sur des éléments de type E.
 */
public interface Predicate<E> {

  /**
   * Returns true to keep the entry.
   */
  public boolean match(E pEntry);

}
