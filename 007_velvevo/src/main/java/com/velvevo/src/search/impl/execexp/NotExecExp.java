/*
 * Negates one sub-expression by swapping capabilities and modes with it instead of computing a
 * complement itself. init builds the sub-expression through the executor. The is* methods map each
 * capability of the NOT to the opposite one of the sub-expression, and compile gives the
 * sub-expression the opposite mode, so search and most of match simply delegate. Only match mode
 * with a sub-expression compiled in match does its own work, removing from the input the rows the
 * sub-expression matches.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ExcludeFilterIterator;

import java.util.Iterator;

/**
 * ExecutableExp d'une expression NOT
 */
public class NotExecExp extends ExecutableExpBase{

  /**
   * Expression de recherche à compiler
   */
  protected ISearchExecutableExp fSubExceutableExp = null;
  
  /**
   * @param pExecutor
   */
  public NotExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  /**
   * Initialisation de l'expression executable
   * 
   * @param pExp Expression de recherche à compiler
   * @param pMakeContext
   * @return L'ExecutableExp compilée
   * @throws Exception
   */
  public NotExecExp init(Not pExp, IMakeExecutableExpContext pMakeContext) throws Exception{
    // The NOT is pushed as the enclosing expression while its single sub-expression is built, then
    // popped before returning.
    pMakeContext.pushExp(pExp);
    fSubExceutableExp = getExecutor().makeExecutableExp(pExp.getSubExp(), pMakeContext); 
    pMakeContext.popExp();
    return this;
  }
  
  /**
   * Initialisation de l'expression executable
   * 
   * @param pSubExecExp
   * @throws Exception
   */
  public void init(ISearchExecutableExp pSubExecExp) throws Exception{
    fSubExceutableExp = pSubExecExp;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isMatchable()
   */
  @Override
  public boolean isMatchable() throws Exception{
    // Matchable either by filtering out what the sub-expression matches, or by running the
    // sub-expression in matchFalse, which compile(match) prefers.
    return fSubExceutableExp.isMatchable() || fSubExceutableExp.isMatchableFalse();
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isMatchableFalse()
   */
  @Override
  public boolean isMatchableFalse() throws Exception{
    // matchFalse for the NOT is carried out by running the sub-expression in match, as
    // compile(matchFalse) does.
    return fSubExceutableExp.isMatchable();
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#match(java.util.Iterator, com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception{
    // In match mode the branch follows the sub-expression's compiled mode: in matchFalse it
    // already yields the rows where it is false, so its result is returned as is. In matchFalse
    // mode the sub-expression runs in match, so the rows it yields are exactly those where the NOT
    // is false.
    if(fMode == ISearchExecutableExp.ExecMode.match){
      if(fSubExceutableExp.getMode() == ISearchExecutableExp.ExecMode.matchFalse){
        return fSubExceutableExp.match(pRows, pContext);
      } else {
         // Otherwise the sub-expression matches a wrapped view of the same source rows, and
         // ExcludeFilterIterator drops the rows it yields from pRows.
         ExcludeFilterIterator<ISearchResultRowInternal> vResult = new ExcludeFilterIterator<ISearchResultRowInternal>(pRows, 256);
         vResult.setFilterIterator(fSubExceutableExp.match(vResult.getWrappedSourceIterator(), pContext));
         return vResult;
      }
    } else return fSubExceutableExp.match(pRows, pContext);
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isSearchable()
   */
  @Override
  public boolean isSearchable() throws Exception{
    // Searching NOT x means running x as a complementary search, and a complementary search on NOT
    // x is a plain search on x, hence the crossed capabilities here and in compile.
    return fSubExceutableExp.isComplementarySearchable();
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isComplementarySearchable()
   */
  @Override
  public boolean isComplementarySearchable() throws Exception{
    return fSubExceutableExp.isSearchable();
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception{
    // No work of its own: compile has already put the sub-expression in the crossed mode,
    // complementarySearch for search and search for complementarySearch.
    return fSubExceutableExp.search(pContext);
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#compile(com.velvevo.src.search.ISearchExecutableExp.ExecMode)
   */
  @Override
  public void compile(ExecMode pMode) throws Exception{
    super.compile(pMode);
    switch(pMode){
      case match :
        // Optimisation NOT OR => AND NOT
        if(fSubExceutableExp.isMatchableFalse()) {
          fSubExceutableExp.compile(ExecMode.matchFalse);
        } else fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.match);
        return;
      // matchFalse breaks out of the switch instead of returning, so it reaches the compile(match)
      // after it; every other case returns first.
      case matchFalse :
        // x1, NOT(not(x1)) == x1, pas de !
        break;
      case search :
        // x1 !
        fSubExceutableExp.compile(ExecMode.complementarySearch);
        return;
      case complementarySearch :
        // x1 == NOT(not(x1));
        fSubExceutableExp.compile(ExecMode.search);
        return;
      default :
        return;
    }
    // Mode matchFalse : le sous-membre est finalement compilé en match.
    fSubExceutableExp.compile(ISearchExecutableExp.ExecMode.match);
  }
  
  /**
   * Provides data for pKey exactly when the sub-expression does.
   */
  @Override
  public boolean provideData(String pKey){
    return fSubExceutableExp.provideData(pKey);
  }
}
