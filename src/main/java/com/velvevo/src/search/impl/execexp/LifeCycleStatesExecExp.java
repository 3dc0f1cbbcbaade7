/*
 * Turns a LifeCycleStates expression into a row predicate. init copies the state, date, operator
 * and author criteria. match evaluates them once per call, against the context. The returned
 * predicate reads each node's ILifeCycleAspect, applies state, then date, then author, and stops
 * at the first failing test. The final outcome is compared with matchValue().
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LifeCycleStates;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.log.LogMgr;

/**
 * Noeuds dont le cycle de vie correspond : état parmi <code>lcStates</code> ({@link LifeCycleStates#DEFAULT_STATE}
 * désigne un noeud sans état), date comparée à <code>lcDate</code> et auteur parmi <code>lcBys</code>. Un critère
 * absent est toujours satisfait.
 */
public class LifeCycleStatesExecExp extends ExecutableExpBase {

  protected ISearchFunction fLcStates;
  protected ISearchFunction fLcDate;
  protected String fLcDateOp;
  protected ISearchFunction fLcBys;

  public LifeCycleStatesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LifeCycleStatesExecExp init(LifeCycleStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fLcStates = pExp.getLcStates();
    fLcDate = pExp.getLcDate();
    fLcDateOp = pExp.getLcDateOp();
    fLcBys = pExp.getLcBys();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // init must run before match, otherwise the criterion functions are still null. The values are
    // computed here once, not for each row.
    final String[] vStates = ObjectConverter.getStringList(fLcStates.evaluate(pContext));
    final Object vDate = fLcDate.evaluate(pContext);
    final String[] vBys = ObjectConverter.getStringList(fLcBys.evaluate(pContext));
    final boolean vExpected = matchValue();
    return new ISearchPredicate() {
      @Override
      public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
        try {
          ILifeCycleAspect vLc = pEntry.getSrcNode().getAspect(ILifeCycleAspect.TYPE);
          String vState = vLc != null ? vLc.getLcState() : null;
          boolean vResult = true;
          // An empty state list applies no state filter. A node without an aspect or a state is
          // tested as DEFAULT_STATE, so the list {DEFAULT_STATE} accepts nodes that have no
          // lifecycle.
          if (vStates.length > 0) {
            vResult = ObjectConverter.stringListContain(vStates, vState != null ? vState : LifeCycleStates.DEFAULT_STATE);
          }
          // The date is tested only when both a date value and an operator are given. A node with
          // no lifecycle aspect then fails.
          if (vResult && vDate != null && fLcDateOp != null) {
            vResult = vLc != null && OperatorNumbers.evalLong(vLc.getLcDate(), fLcDateOp, vDate);
          }
          if (vResult && vBys.length > 0) {
            // As with the date, a node with no lifecycle aspect fails once an author list is
            // given.
            vResult = vLc != null && ObjectConverter.stringListContain(vBys, vLc.getLcBy());
          }
          // For example, if every test passes but matchValue() is false, the row is rejected.
          return vResult == vExpected;
        } catch (Exception e) {
          LogMgr.publishException(e);
          return false;
        }
      }

      @Override
      public int getCostHint() {
        // Higher than the cost of 1 for path and folder tests, because each row's aspect has to be
        // read.
        return 5;
      }
    };
  }
}
