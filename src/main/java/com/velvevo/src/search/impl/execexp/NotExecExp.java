/*
 * Carries out negation without a predicate of its own. compile gives the sub-expression the
 * opposite mode: match becomes matchFalse, search becomes complementarySearch, and the reverse.
 * After that, match, search, provideData and getNaturalOrder only delegate. For the same reason
 * the searchable checks are swapped: the negation can be searched when its operand supports
 * complementary search, and the reverse.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import java.util.Comparator;
import java.util.Iterator;

public class NotExecExp extends ExecutableExpBase  {

  /**
   * The operand. One of the init methods must set it before compile is called.
   */
  protected ISearchExecutableExp fSubExceutableExp = null;

  public NotExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public NotExecExp init(Not pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    fSubExceutableExp = getExecutor().makeExecutableExp(pExp.getSubExp(), pMakeContext);
    return this;
  }
  
  public void init(ISearchExecutableExp pSubExecExp) throws Exception {
    fSubExceutableExp = pSubExecExp;
  }

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    // The sub-expression was compiled in the inverted match mode, so its predicate already gives
    // the negated result.
    return fSubExceutableExp.match(pContext);
  }

  @Override
  public boolean isSearchable() throws Exception {
    return fSubExceutableExp.isComplementarySearchable();
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return fSubExceutableExp.isSearchable();
  }

  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    // In the same way, the sub-expression runs in the opposite search mode, so its iterator
    // already yields the negated result set.
    return fSubExceutableExp.search(pContext);
  }
  
  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    // La négation est portée par le mode inverse de la sous-expression
    switch (pMode) {
    case match:
      fSubExceutableExp.compile(ExecMode.matchFalse);
      break;
    case matchFalse:
      fSubExceutableExp.compile(ExecMode.match);
      break;  
    case search:
      fSubExceutableExp.compile(ExecMode.complementarySearch);
      break;  
    case complementarySearch:
      fSubExceutableExp.compile(ExecMode.search);
      break;  
    default:
      throw new Exception("ExecMode unknown:" + pMode);
    }
  }
  
  @Override
  public boolean provideData(String pKey) {
    return fSubExceutableExp.provideData(pKey);
  }

  @Override
  public Comparator<ISearchResultRowInternal> getNaturalOrder() {
    return fSubExceutableExp.getNaturalOrder();
  }
  
}
