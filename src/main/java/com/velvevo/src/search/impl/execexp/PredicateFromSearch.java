package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Prédicat d'une expression qui ne sait que chercher : la recherche est exécutée une fois, au premier test, et une
 * ligne est retenue si son uri fait partie des résultats.
 */
public class PredicateFromSearch implements ISearchPredicate {

  protected ISearchExecutableExp fExecExp;

  protected ISearchContext.ISearchContextInternal fContext;

  /**
   * Null until the first match. After that it holds every URI the search returned.
   */
  protected Set<String> fUris = null;

  public PredicateFromSearch(ISearchExecutableExp pExecExp, ISearchContext.ISearchContextInternal pContext) {
    fExecExp = pExecExp;
    fContext = pContext;
  }

  protected Set<String> getUris() {
    // The search runs once per instance, against the context given at construction.
    if (fUris == null) {
      Set<String> vUris = new HashSet<String>();
      try {
        Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = fExecExp.search(fContext);
        while (vIt.hasNext()) vUris.add(vIt.next().getRowUri());
      } catch (Exception e) {
        // fUris is still null after a failure, so the next match runs the search again.
        throw TunneledException.wrap(e);
      }
      fUris = vUris;
    }
    return fUris;
  }

  @Override
  public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
    return getUris().contains(pEntry.getRowUri());
  }

  /** Coût élevé : toute la recherche est exécutée. */
  @Override
  public int getCostHint() {
    // Four times the last-user predicate's 25.
    return 100;
  }
}
