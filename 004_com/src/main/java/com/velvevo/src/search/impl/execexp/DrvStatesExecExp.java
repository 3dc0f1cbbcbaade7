/*
 * Filters result rows on whether the Drv aspect state of the source node is in a string list
 * produced by a search function. init keeps the function, and match creates a DrvPropsPredicate
 * with matchValue() as the expected outcome. When the function's cost hint is 0, the list is
 * evaluated once in the predicate constructor; otherwise getDrvSt evaluates it per row using the
 * row's context.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.DrvStates;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;

public class DrvStatesExecExp extends ExecutableExpBase {
  protected ISearchFunction             fDrvStates;
  
  public class DrvPropsPredicate implements ISearchPredicate {
    protected boolean   fResultAttempted;
    /**
     * Cached list; it stays null when per-row evaluation is needed.
     */
    protected String[]  fDrvSt;
    
    public DrvPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) {
      fResultAttempted = pResultAttempted;
      if (fDrvStates.getCostFuncHint() == 0) {
        fDrvSt = ObjectConverter.getStringList(fDrvStates.evaluate(pContext));
      }
    }
    
    protected String[] getDrvSt(ISearchContext.ISearchContextInternal pContext) throws Exception {
      if (fDrvSt != null) return fDrvSt;
      else return ObjectConverter.getStringList(fDrvStates.evaluate(pContext));
    }
    
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrvAspect vDrvInfo = pEntry.getSrcNode().getAspect(IDrvAspect.TYPE);
        // A node without a Drv aspect matches only when the expected outcome is false.
        if (vDrvInfo == null) return !fResultAttempted;
        String[] vDrvStatuses = getDrvSt(pEntry.getContext());
        String vState = vDrvInfo.getDrvState(true).toString();
        // With list {"X","Y"} and state "Z", containment is false, so the row matches only if
        // false is expected.
        return ObjectConverter.stringListContain(vDrvStatuses, vState) == fResultAttempted;
      }
      catch (Exception e) { throw TunneledException.wrap(e);}
    }
    @Override
    public int getCostHint() {
      return 6;
    }
    
  }
  
  public DrvStatesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(DrvStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fDrvStates = pExp.getDrvStates();    
    return this;
  }
  
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    return new DrvPropsPredicate(matchValue(), pContext);
  }
}
