package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Vrai si au moins un des prédicats est vrai.
 * Le coût est la somme des coûts des prédicats.
 */
public class PredicateOr implements ISearchPredicate {

  protected ISearchPredicate[] fPredicates;

  public PredicateOr(ISearchPredicate[] pPredicates) {
    fPredicates = pPredicates;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    // Stops at the first true predicate. An empty array gives false.
    for (ISearchPredicate vPred : fPredicates) {
      if (vPred.match(pEntry)) return true;
    }
    return false;
  }

  @Override
  public int getCostHint() {
    int vCost = 0;
    // Sum of costs. With no predicates it is 0.
    for (ISearchPredicate vPred : fPredicates) vCost += vPred.getCostHint();
    return vCost;
  }
}
