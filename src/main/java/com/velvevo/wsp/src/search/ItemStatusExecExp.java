/*
 * Filters rows whose item-definition status falls within an inclusive range. Both bounds are
 * evaluated once per search context. match() rejects dynamic bounds, converts both to int and
 * builds an ItemStatusPredicate. That predicate compares each row's status with the range and with
 * the expected outcome from matchValue().
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.wsp.src.search.exp.ItemStatus;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;

public class ItemStatusExecExp extends ExecutableExpBase {

  public class ItemStatusPredicate implements ISearchPredicate {

    protected boolean fResultAttempted;

    /**
     * Inclusive lower bound, paired with fSrcStatusMaxValue; a min greater than the max leaves no
     * status in range.
     */
    protected int fSrcStatusMinValue;

    protected int fSrcStatusMaxValue;

    public ItemStatusPredicate(int pSrcStatusMin, int pSrcStatusMax, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fSrcStatusMinValue = pSrcStatusMin;
      fSrcStatusMaxValue = pSrcStatusMax;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IItemDef vItemDef = pEntry.getSrcNode().getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        // Si l'entrée n'a pas de ItemDef
        if (vItemDef == null) return !fResultAttempted;
        int vSrcStatus = vItemDef.getStatus();
        // Both ends are inclusive: with min 2 and max 4, statuses 2, 3 and 4 are in range, while
        // expected outcome false keeps the others, such as 1 and 5.
        return ((vSrcStatus >= fSrcStatusMinValue && vSrcStatus <= fSrcStatusMaxValue) == fResultAttempted);
      } catch (Exception e) {
        // Rethrown wrapped because match declares no checked exceptions.
        throw new TunneledException(e);
      }
    }

    @Override
    public int getCostHint() {
      return 2;
    }

  }

  protected ISearchFunction fItemStatusMin = null;

  protected ISearchFunction fItemStatusMax = null;

  public ItemStatusExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemStatus pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fItemStatusMin = pExp.getItemStatusMin();
    fItemStatusMax = pExp.getItemStatusMax();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Both bounds must have a cost hint not above zero, otherwise ScException; each is then
    // evaluated once.
    if (fItemStatusMin.getCostFuncHint() > 0) throw new ScException("Not implemented");
    if (fItemStatusMax.getCostFuncHint() > 0) throw new ScException("Not implemented");
    int vStatusMin = ObjectConverter.getInt(fItemStatusMin.evaluate(pContext));
    int vStatusMax = ObjectConverter.getInt(fItemStatusMax.evaluate(pContext));
    return new ItemStatusPredicate(vStatusMin, vStatusMax, matchValue());
  }

}
