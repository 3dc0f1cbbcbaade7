/*
 * Filters rows by matching a regular expression against the signature of each item definition.
 * match() evaluates the regexp once per search context. It hands the compiled pattern and the
 * expected outcome from matchValue() to SgnRegexpPredicate, which tests every row.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.regex.Pattern;

public class ItemSgnRegexpExecExp extends ExecutableExpBase {

  public class SgnRegexpPredicate implements ISearchPredicate {

    /**
     * Outcome the row must produce to be kept; false inverts the test.
     */
    protected boolean fResultAttempted;

    protected Pattern fRegexpSgn;

    public SgnRegexpPredicate(Pattern pRegexpSgn, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fRegexpSgn = pRegexpSgn;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        ISrcNode vNode = pEntry.getSrcNode();
        IItemDef vItemDef = vNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        // Si l'entrée n'a pas de signature
        if (vItemDef == null) return !fResultAttempted;
        String vSgn = vItemDef.getSignature();
        // A row with a definition but a null signature is treated like one without a definition:
        // it returns the negation of the expected outcome.
        if (vSgn == null) return !fResultAttempted;
        // matches() requires the whole signature to match, not a substring: with expected outcome
        // true, pattern a.c keeps abc but not xabc.
        return fRegexpSgn.matcher(vSgn).matches() == fResultAttempted;
      } catch (Exception e) {
        // Failures are rethrown wrapped, since match declares no checked exceptions.
        throw new TunneledException(e);
      }
    }

    @Override
    public int getCostHint() {
      return 2;
    }

  }

  protected ISearchFunction fRegexpSgnFunc = null;

  public ItemSgnRegexpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemSgnRegexp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRegexpSgnFunc = pExp.getRegexpSgn();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Only a regexp with a cost hint not above zero is accepted; it is evaluated and compiled once
    // here rather than per row.
    if (fRegexpSgnFunc.getCostFuncHint() > 0) throw new ScException("Not implemented");
    return new SgnRegexpPredicate(ObjectConverter.getPattern(fRegexpSgnFunc.evaluate(pContext)), matchValue());
  }

}
