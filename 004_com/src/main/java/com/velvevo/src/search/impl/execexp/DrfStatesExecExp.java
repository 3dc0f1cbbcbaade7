/*
 * Filters result rows on whether the Drf aspect state of the row's source node appears in a string
 * list produced by a search function. init stores that function, and match creates a
 * DrfPropsPredicate that carries matchValue() as the expected outcome. When the function's cost
 * hint is 0, the list is computed once in the predicate's constructor; otherwise it is evaluated
 * again for each row against that row's context.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.drf.IDrfAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.DrfStates;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;

public class DrfStatesExecExp extends ExecutableExpBase {
  protected ISearchFunction fDrfStates;

  public class DrfPropsPredicate implements ISearchPredicate {
    /**
     * Returned for rows whose state is in the list; rows without a Drf aspect get its negation.
     */
    protected boolean   fResultAttempted;
    protected String[]  fDrfSt;
    
    public DrfPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) {
      fResultAttempted = pResultAttempted;
      if (fDrfStates.getCostFuncHint() == 0) {
        // A cost hint of 0 lets the list be evaluated once for all rows.
        fDrfSt = ObjectConverter.getStringList(fDrfStates.evaluate(pContext));
      }
    }
    
    protected String[] getDrfSt(ISearchContext.ISearchContextInternal pContext) throws Exception {
      if (fDrfSt != null) return fDrfSt;
      else return ObjectConverter.getStringList(fDrfStates.evaluate(pContext));
    }
    
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrfAspect vDrfInfo = pEntry.getSrcNode().getAspect(IDrfAspect.TYPE);
        // A node without the aspect matches only when the expected outcome is false.
        if (vDrfInfo == null) return !fResultAttempted;
        String[] vDrfStatuses = getDrfSt(pEntry.getContext());
        String vState = vDrfInfo.getDrfState(true).toString();
        // With list {"A","B"} and state "B", this gives true when true is expected and false
        // otherwise.
        return ObjectConverter.stringListContain(vDrfStatuses, vState) == fResultAttempted;
      }
      catch (Exception e) { throw TunneledException.wrap(e);}
    }
    @Override
    public int getCostHint() {
      return 6;
    }
    
  }
  
  public DrfStatesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(DrfStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fDrfStates = pExp.getDrfStates();    
    return this;
  }
  
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    return new DrfPropsPredicate(matchValue(), pContext);
  }
}
