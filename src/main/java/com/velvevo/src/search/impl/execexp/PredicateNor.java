package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Négation d'un OU : vrai si tous les prédicats sont faux.
 * Le coût est la somme des coûts des prédicats.
 */
public class PredicateNor implements ISearchPredicate {

  protected ISearchPredicate[] fPredicates;

  public PredicateNor(ISearchPredicate[] pPredicates) {
    fPredicates = pPredicates;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    // Stops at the first true predicate. An empty array gives true.
    for (ISearchPredicate vPred : fPredicates) {
      if (vPred.match(pEntry)) return false;
    }
    return true;
  }

  @Override
  public int getCostHint() {
    int vCost = 0;
    // Sum of costs. With no predicates it is 0.
    for (ISearchPredicate vPred : fPredicates) vCost += vPred.getCostHint();
    return vCost;
  }
}
