/*
 * Inverts a single sub-predicate and keeps its cost hint, since the sub-predicate is evaluated
 * once for each row.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Négation d'un prédicat.
 */
public class PredicateNot implements ISearchPredicate {

  protected ISearchPredicate fSub;

  public PredicateNot(ISearchPredicate pSub) {
    fSub = pSub;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    return !fSub.match(pEntry);
  }

  @Override
  public int getCostHint() {
    return fSub.getCostHint();
  }
}
