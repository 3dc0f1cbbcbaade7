/*
 * Filters rows on a content's own last-modification time or, after init(TreeLastModif), on the
 * last-modification time of its subtree, compared to a value through an operator. One of the init
 * methods must run before match, which reads the operator and value they set. Each match call
 * builds one predicate, and that predicate reads the outer fields on every row.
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

/**
 * Filtrage en fonction de la date de dernière motification d'une ressource {@link LastModif} ou en fonction d'une 
 * {@link TreeLastModif date de dernière modification des ressources d'un sous-arbre}.
 */
public class LastModifExecExp extends ExecutableExpBase {
  protected String fOperator = null;
  protected ISearchFunction fValue = null;
  /**
   * Stays false after init(LastModif); only init(TreeLastModif) sets it, and it changes both the
   * date that is read and the cost hint.
   */
  protected boolean fTreeLastModif = false;
  
  public class LastModifPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected ISearchFunction fComputedValue;
    
    public LastModifPredicate(ISearchFunction pLastModif, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fComputedValue = pLastModif;
    }
    
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        long vLastModif = fTreeLastModif ? pEntry.getSrcContent().getTreeLastModif() : pEntry.getSrcContent().getLastModif();
        // A time of zero or below never matches, even when a false result is expected, so such
        // rows are left out in both modes.
        if (vLastModif <= 0) return false;
        return OperatorNumbers.evalLong(vLastModif, fOperator, fComputedValue.evaluate(pEntry.getContext())) == fResultAttempted;
      } catch (Exception e) {
        LogMgr.publishException(e);
        return false; 
      }
    }

    /** {@inheritDoc} */
    @Override
    public int getCostHint() {
      // A tree date costs 50 and a content's own date costs 1, plus the value's cost; a tree test
      // against a zero-cost value gives 50 + 0 = 50.
      return (fTreeLastModif ? 50 : 1 ) + fValue.getCostFuncHint();
    }
  }
  

  public LastModifExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LastModifExecExp init(LastModif pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fOperator = pExp.getOperator();
    fValue = pExp.getValue();
    return this;
  }

  public LastModifExecExp init(TreeLastModif pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fTreeLastModif = true;
    fOperator = pExp.getOperator();
    fValue = pExp.getValue();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // A value with a non-zero cost is passed as is and evaluated on each row; a zero-cost value is
    // evaluated once here and combined with the operator into the function the predicate uses.
    if (fValue.getCostFuncHint() > 0) {
      return new LastModifPredicate(fValue, matchValue());
    } else {
      return new LastModifPredicate(OperatorNumbers.getFuncLong(fOperator, fValue.evaluate(pContext)), matchValue());
    }
  }
}
