/*
 * Tests each row by counting how many results a sub-expression gives while that row is current,
 * then compares the count with a threshold. init wraps the sub-expression in its own count
 * request. match turns the operator into an = or gt test on a fresh sub-context and returns a
 * SubRequestPredicate built from it. The predicate runs the count request once for each row it
 * tests. Only a constant threshold is supported.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.OccurencesSubExp;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.RequestEditable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

public class OccurencesSubExpExecExp extends ExecutableExpBase  {
  
  /**
   * Row test that counts the sub-request's results with the row as current, then compares the
   * count with fValueToMatch using = or gt.
   */
  public class SubRequestPredicate implements ISearchPredicate {

    protected boolean fResultAttempted;
    protected ISearchContext fSubContext;
    protected String fComputedOp; 
    protected int fValueToMatch;
    
    public SubRequestPredicate(ISearchContext pSubContext, String pOp, int pValueToMatch, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fSubContext = pSubContext;
      fComputedOp = pOp;
      fValueToMatch = pValueToMatch;
    }

    @Override
    public boolean match(ISearchResultRowInternal pEntry) {
      ((ISearchContextInternal)fSubContext).pushCurrentRow(pEntry);
      // The row is pushed before the try and popped in the finally block. This keeps the
      // sub-context's row stack balanced even when the sub-request fails.
      try{
        // The count request returns one row, and the count is in its first column.
        int vCount = (Integer)fSubRequest.executeSearch(fSubContext).next().getColumnValue(0);
        if(fComputedOp == "="){
          return (fValueToMatch == vCount == fResultAttempted);
        }else{
          return (vCount > fValueToMatch == fResultAttempted);
        }
      }catch(Exception e){
        LogMgr.publishException(e);
        // Any failure in the sub-request is logged, and the row is treated as not matching.
        return false;
      }finally{
        ((ISearchContextInternal)fSubContext).popCurrentRow();
      }
    }

    @Override
    public int getCostHint() {
      // High cost compared with a field test such as LastUser's 25, because each call runs a whole
      // sub-request.
      return 1000;
    }
    
  }

  protected ISearchRequestCompiled fSubRequest = null;
  protected String fOp;
  /**
   * Holds the constant zero until init replaces it.
   */
  protected ISearchFunction fValue = ConstantFunc.ZEROINT;
  
  public OccurencesSubExpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public OccurencesSubExpExecExp init(OccurencesSubExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    fOp = pExp.getOperator();
    fValue = pExp.getValue();
    ISearchRequestEditable vReq = new RequestEditable();
    vReq.setResultType(ISearchRequest.ResultType.count);
    vReq.setMainExpression(pExp.getSubExp());
    // The count request is compiled with the same executors as the enclosing request.
    fSubRequest = new RequestCompiled(vReq, pMakeContext.getExecutors());
    return this;
  }
  
  

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    ISearchContext vSubContext = fSubRequest.newContext();
    // Each predicate gets its own sub-context copied from the caller's. The start offset is reset
    // to 0 so that counting starts at the first result.
    pContext.copyTo(vSubContext);
    vSubContext.setStartOffset(0);
    // A threshold with a cost hint above 0 is not constant and is rejected. A constant one is
    // evaluated once, here.
    if(fValue.getCostFuncHint() > 0){
      throw new ScException("Not implemented");
    }else{
      int vComputedVal = ObjectConverter.getInt(fValue.evaluate(pContext));
      // Each operator maps to = or gt. The expected flag follows match mode, or matchFalse for the
      // negated operators. Example with a value of 3 in match mode: gt= becomes count > 2; lt
      // becomes count > 2 expected false, that is a count of at most 2; != becomes count = 3
      // expected false.
      if(fOp == "="){
        // The max results setting follows the threshold being compared. It is the value plus one
        // here, and the value itself where the threshold was lowered by one, as for gt= and lt.
        vSubContext.setMaxResults(vComputedVal+1);
        return new SubRequestPredicate(vSubContext, "=", vComputedVal, fMode == ExecMode.match);
      }else if(fOp == "!="){
        vSubContext.setMaxResults(vComputedVal+1);
        return new SubRequestPredicate(vSubContext, "=", vComputedVal, fMode == ExecMode.matchFalse);
      }else if(fOp == "gt"){
        vSubContext.setMaxResults(vComputedVal+1);
        return new SubRequestPredicate(vSubContext, "gt", vComputedVal, fMode == ExecMode.match);
      }else if(fOp == "gt="){
        vSubContext.setMaxResults(vComputedVal);
        return new SubRequestPredicate(vSubContext, "gt", vComputedVal-1, fMode == ExecMode.match);
      }else if(fOp == "lt"){
        vSubContext.setMaxResults(vComputedVal);
        return new SubRequestPredicate(vSubContext, "gt", vComputedVal-1, fMode == ExecMode.matchFalse);
      }else if(fOp == "lt="){
        vSubContext.setMaxResults(vComputedVal+1);
        return new SubRequestPredicate(vSubContext, "gt", vComputedVal, fMode == ExecMode.matchFalse);
      }else{
        throw new ScException("Operator "+fOp+" not implemented.");
      }
    }
  }


  
}
