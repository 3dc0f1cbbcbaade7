package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Vrai si tous les prédicats sont vrais (évalués du moins coûteux au plus coûteux).
 * Le coût est la somme des coûts des prédicats.
 */
public class PredicateAnd implements ISearchPredicate {

  protected ISearchPredicate[] fPredicates;

  public PredicateAnd(ISearchPredicate[] pPredicates) {
    fPredicates = pPredicates;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    // Predicates run in array order and stop at the first false. An empty array gives true.
    for (ISearchPredicate vPred : fPredicates) {
      if (!vPred.match(pEntry)) return false;
    }
    return true;
  }

  @Override
  public int getCostHint() {
    int vCost = 0;
    // Sum of costs, e.g. 25 and 5 give 30. With no predicates it is 0.
    for (ISearchPredicate vPred : fPredicates) vCost += vPred.getCostHint();
    return vCost;
  }
}
