/*
 * Keeps or drops rows according to whether each row's whole URI matches a regular expression
 * produced by a function evaluated against the search context. The boolean from matchValue() is
 * the outcome a row must produce to be kept, so one code path serves both polarities. The iterator
 * form stores the evaluated pattern in fRegexp, which the inner filter reads on every row, while
 * the predicate form captures its pattern in a final local.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.RegexpUri;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.util.collections.Predicate;
import com.velvevo.util.collections.PredicateFilterIterator;

import java.util.Iterator;
import java.util.regex.Pattern;

public class RegexpUriExecExp extends ExecutableExpBase{

  /**
   * The class is inner, not static, so match reads the enclosing object's fRegexp at each row,
   * whatever the latest match call stored there.
   */
  public class RegexpUriFilterIt extends PredicateFilterIterator<ISearchResultRowInternal> implements Predicate<ISearchResultRowInternal>{

    protected boolean fResultAttempted;
    
    public RegexpUriFilterIt(Iterator<ISearchResultRowInternal> pFrom, boolean pResultAttempted){
      super(pFrom);
      fResultAttempted = pResultAttempted;
    }

    /**
     * matches() requires the whole URI to fit the pattern: "a.*" against "ba" gives false, which
     * keeps the row only when fResultAttempted is false.
     */
    public boolean match(ISearchResultRowInternal pEntry){
      String vUri = pEntry.getRowUri();
      if(vUri == null) return false;
      return fRegexp.matcher(vUri).matches() == fResultAttempted;
    }
  }

  /**
   * Written by each iterator-form match call and read by every RegexpUriFilterIt of this object.
   */
  protected Pattern fRegexp = null;
  /** Fonction donnant l'expression régulière, évaluée à chaque appel de match. */
  protected ISearchFunction fRegexpFunc = null;
  
  public RegexpUriExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  /**
   * Only the regexp function is kept; the pattern is built later, at match time, from the search
   * context.
   */
  public RegexpUriExecExp init(RegexpUri pExp, IMakeExecutableExpContext pMakeContext) throws Exception{
    fRegexpFunc = pExp.getRegexp();
    return this;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isMatchable()
   */
  public boolean isMatchable() throws Exception{
    // Matchable in any case, since filtering needs nothing but each row's URI.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#match(java.util.Iterator, com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception{
    // The function is evaluated and converted before the filter is created, so the first row
    // already sees the new pattern.
    fRegexp = ObjectConverter.getPattern(fRegexpFunc.evaluate(pContext));
    // The filter serves as its own predicate, registered through setPredicateAsSelf, and the
    // resulting iterator is what the caller receives.
    return new RegexpUriFilterIt(pRows, matchValue()).setPredicateAsSelf();
  }
  

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception{
    // The pattern is evaluated once per match call, then tested on each row's URI; rows without a
    // URI are dropped under both polarities, as in RegexpUriFilterIt.
    final Pattern vRegexp = ObjectConverter.getPattern(fRegexpFunc.evaluate(pContext));
    // Pattern and polarity are held in final locals, so the returned predicate keeps this call's
    // values whatever later calls do.
    final boolean vResultAttempted = matchValue();
    return new ISearchPredicate(){
      public boolean match(ISearchResultRowInternal pEntry){
        String vUri = pEntry.getRowUri();
        if(vUri == null) return false;
        return vRegexp.matcher(vUri).matches() == vResultAttempted;
      }
      public int getCostHint(){
        return 2;
      }
    };
  }
}
