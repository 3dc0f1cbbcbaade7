/*
 * Filters result rows on whether the default content axis of the source node's Drv aspect is in a
 * string list from a search function. init stores the function, and match creates a
 * DrvPropsPredicate with matchValue() as the expected outcome. The list is computed once in the
 * constructor when the function's cost hint is 0, and otherwise on every row. An empty axis on a
 * node is compared as DrvDefaultContentAxis.MASTER_AXIS.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.DrvDefaultContentAxis;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;

public class DrvDefaultContentAxisExecExp extends ExecutableExpBase {
  protected ISearchFunction             fDefaultContentAxis;
  
  public class DrvPropsPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected String[] fDrvSt;
    protected String[] fDoneSt;
    /**
     * Cached axis list; it stays null when the function must be evaluated per row.
     */
    protected String[] fDefCoAxis;
    
    public DrvPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) {
      fResultAttempted = pResultAttempted;
      if (fDefaultContentAxis.getCostFuncHint() == 0) {
        fDefCoAxis = ObjectConverter.getStringList(fDefaultContentAxis.evaluate(pContext));
      }
    }
    
    protected String[] getDefCoAxis(ISearchContext.ISearchContextInternal pContext) throws Exception {
      if (fDefCoAxis != null) return fDefCoAxis;
      else return ObjectConverter.getStringList(fDefaultContentAxis.evaluate(pContext));
    }
    
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrvAspect vDrvInfo = pEntry.getSrcNode().getAspect(IDrvAspect.TYPE);
        // A node without a Drv aspect matches only when the expected outcome is false.
        if (vDrvInfo == null) return !fResultAttempted;
        String[] vDefCoAxisList = getDefCoAxis(pEntry.getContext());
        String vDefCoAxis = vDrvInfo.getDefaultContentAxis();
        // An empty axis is replaced by MASTER_AXIS, so a list naming the master axis also catches
        // nodes that set no axis.
        if (vDefCoAxis.length() == 0) vDefCoAxis = DrvDefaultContentAxis.MASTER_AXIS;
        // A linear scan with equals returns the expected outcome on the first hit; when nothing
        // matches, it returns the negation.
        for(int i = 0; i < vDefCoAxisList.length; i++) {
          if (vDefCoAxis.equals(vDefCoAxisList[i])) return fResultAttempted;
        }
        return !fResultAttempted;
      } catch (Exception e) { throw TunneledException.wrap(e); }
    }

    @Override
    public int getCostHint() {
      // A fixed cost of 10 is reported, above the 6 used by the state predicates.
      return 10;
    }
  }

  public DrvDefaultContentAxisExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(DrvDefaultContentAxis pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fDefaultContentAxis = pExp.getDefaultContentAxis();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    return new DrvPropsPredicate(matchValue(), pContext);
  }
}
