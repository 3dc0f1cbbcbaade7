/*
 * Compares a row content's modification time, either its own or its tree's, with a value through
 * an operator from OperatorNumbers. The two init overloads differ only in setting fTreeLastModif.
 * match hands the value function to the predicate unchanged when its cost hint is above 0;
 * otherwise it evaluates the value once and passes the function that OperatorNumbers.getFuncLong
 * builds from the operator and that value. Each row's timestamp is then compared and checked
 * against matchValue().
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LastModif;
import com.velvevo.src.search.exp.TreeLastModif;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.log.LogMgr;

public class LastModifExecExp extends ExecutableExpBase {
  protected String          fOperator       = null;
  protected ISearchFunction fValue          = null;
  /**
   * Set only by the TreeLastModif init; it chooses getTreeLastModif over getLastModif and raises
   * the cost hint.
   */
  protected boolean         fTreeLastModif  = false;

  public class LastModifPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    /**
     * Either the raw value function or the one built by getFuncLong.
     */
    protected ISearchFunction fComputedValue;

    public LastModifPredicate(ISearchFunction pLastModif, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fComputedValue = pLastModif;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        long vLastModif = fTreeLastModif ? pEntry.getSrcContent().getTreeLastModif() : pEntry.getSrcContent().getLastModif();
        // A non-positive timestamp rejects the row even when false is the expected outcome.
        if (vLastModif <= 0) return false; // Si l'existence n'est pas déterminable == pas d'enregistrement dans information, return false
        else return  OperatorNumbers.evalLong(vLastModif, fOperator, fComputedValue.evaluate(pEntry.getContext())) == fResultAttempted;
      } catch (Exception e) {
        // Any failure is logged and the row is rejected rather than propagated.
        LogMgr.publishException(e);
        return false;
      }
    }

    @Override
    public int getCostHint() {
      // With a value of cost 0, the hint is 1 for the node's own timestamp and 50 for the tree
      // timestamp.
      return (fTreeLastModif ? 50 : 1) + fValue.getCostFuncHint();
    }
  }

  public LastModifExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LastModifExecExp init(LastModif pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fOperator = pExp.getOperator();
    fValue = pExp.getValue();
    return this;
  }
  public LastModifExecExp init(TreeLastModif pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fTreeLastModif = true;
    fOperator = pExp.getOperator();
    fValue = pExp.getValue();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    if (fValue.getCostFuncHint() > 0) {
      return new LastModifPredicate(fValue, matchValue());
    }
    else {
      return new LastModifPredicate(OperatorNumbers.getFuncLong(fOperator, fValue.evaluate(pContext)), matchValue());
    }

  }
}
