/*
 * Filters search rows by whether an item's title fully matches a regular expression. The
 * expression's function is stored by init and evaluated once per match call into a pattern, which
 * the inner predicate then tests against the title of each row's item definition.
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
import com.velvevo.wsp.src.search.exp.ItemTitleRegexp;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.regex.Pattern;

public class ItemTitleRegexpExecExp extends ExecutableExpBase {

  protected ISearchFunction fRegexpFunc = null;

  public class TitleRegexpPredicate implements ISearchPredicate {

    /**
     * The outcome a row must produce to pass: true keeps matching titles, false keeps the others.
     */
    protected boolean fResultAttempted;
    protected Pattern fRegexp;

    public TitleRegexpPredicate(Pattern pRegexp, boolean pResultAttempted) {
      super();
      fResultAttempted = pResultAttempted;
      fRegexp = pRegexp;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        ISrcNode vNode = pEntry.getSrcNode();
        IItemDef vItemDef = vNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        // A node with no item definition or no title never matches, so it passes only when
        // fResultAttempted is false; in negated mode an untitled item is kept.
        if (vItemDef == null) return !fResultAttempted;
        String vTitle = vItemDef.getTitle();
        if (vTitle == null) return !fResultAttempted;
        return fRegexp.matcher(vTitle).matches() == fResultAttempted;
      } catch (Exception e) {
        throw new TunneledException(e);
      }
    }

    @Override
    public int getCostHint() {
      return 2;
    }
  }

  public ItemTitleRegexpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemTitleRegexp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRegexpFunc = pExp.getRegexp();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Only a function with cost hint zero is supported, since the pattern is computed once for all
    // rows.
    if (fRegexpFunc.getCostFuncHint() > 0) throw new ScException("Not implemented");
    return new TitleRegexpPredicate(ObjectConverter.getPattern(fRegexpFunc.evaluate(pContext)), matchValue());
  }

}
