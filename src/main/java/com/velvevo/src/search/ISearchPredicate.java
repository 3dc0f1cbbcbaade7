package com.velvevo.src.search;

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.Comparator;

/**
 * Prédicat testant les lignes de résultat d'une recherche (produit par
 * {@link ISearchExecutableExp#match(ISearchContext.ISearchContextInternal)}).
 */
public interface ISearchPredicate extends IPredicate<ISearchResultRow.ISearchResultRowInternal> {

  /** Trie les prédicats du moins coûteux au plus coûteux. */
  public static final Comparator<ISearchPredicate> COST_COMPARATOR = new Comparator<ISearchPredicate>() {
    @Override
    public int compare(ISearchPredicate pP1, ISearchPredicate pP2) {
      // Integer.compare cannot overflow, unlike subtracting the costs. For example, MIN_VALUE
      // minus 1 would wrap around and flip the order.
      return Integer.compare(pP1.getCostHint(), pP2.getCostHint());
    }
  };

  /** Prédicat toujours vrai, de coût nul. */
  public static final ISearchPredicate PREDICATE_TRUE = new ISearchPredicate() {
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      // Every row matches without being read, so a null row is accepted too.
      return true;
    }

    @Override
    public int getCostHint() {
      return 0;
    }

    @Override
    public String toString() {
      return "true";
    }
  };

  /** Prédicat toujours faux, de coût nul. */
  public static final ISearchPredicate PREDICATE_FALSE = new ISearchPredicate() {
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      return false;
    }

    @Override
    public int getCostHint() {
      // A cost of 0 sorts the constant predicates first under COST_COMPARATOR.
      return 0;
    }

    @Override
    public String toString() {
      return "false";
    }
  };

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry);

  /** Estimation relative du coût d'évaluation de ce prédicat sur une ligne. */
  public int getCostHint();

}
