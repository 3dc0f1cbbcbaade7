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
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * L'implémentation de l'expression {@link DrvStates} qui filtre en fonction de l'état
 * {@link IDrvAspect drv} de la ressource. 
 */
public class DrvStatesExecExp extends ExecutableExpBase {

  protected ISearchFunction fDrvStates;

  /**
   * A row matches when its drv state is in the list, and the result is inverted when
   * fResultAttempted is false. Rows without a drv aspect count as not in the list.
   */
  public class DrvPropsPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected String[] fDrvSt;
    
    public DrvPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
      fResultAttempted = pResultAttempted;
      // Une fonction de coût nul est évaluée une seule fois.
      if (fDrvStates.getCostFuncHint() == 0) fDrvSt = ObjectConverter.getStringList(fDrvStates.evaluate(pContext));
    }
    
    protected String[] getDrvSt(ISearchContext.ISearchContextInternal pContext) throws Exception {
      // The list is cached only when the function's cost is 0. Otherwise it is re-evaluated for
      // each row with that row's context.
      if (fDrvSt != null) return fDrvSt;
      return ObjectConverter.getStringList(fDrvStates.evaluate(pContext));
    }
    
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrvAspect vDrvInfo = pEntry.getSrcNode().getAspect(IDrvAspect.TYPE);
        if (vDrvInfo == null) return !fResultAttempted;
        String[] vDrvStatuses = getDrvSt(pEntry.getContext());        
        // The state is compared through its string form against the listed values.
        String vState = vDrvInfo.getDrvState(true).toString();
        return ObjectConverter.stringListContain(vDrvStatuses, vState) == fResultAttempted;
      } catch (Exception e) {
        // match cannot throw checked exceptions, so they are tunneled as unchecked.
        throw TunneledException.wrap(e);
      }
    }

    /** {@inheritDoc} */
    @Override
    public int getCostHint() {
      // A fixed weight used when an And sorts its predicates by cost.
      return 6;
    }
  }

  /**
   * Constructeur à partir d'un {@link ISearchExecutor}. 
   */
  public DrvStatesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Passe une expression qui n'a pas été compilée dans une expression compilée. 
   */
  public ISearchExecutableExp init(DrvStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fDrvStates = pExp.getDrvStates();
    return this;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Dans cette implémentation, on reconstruit un prédicat qui est directement
   * basé la méthode {@link ISearchResultRow.ISearchResultRowInternal#getSrcNode()} afin de d<b>é</b>terminer l'état drv en cours. 
   * </p>
   */
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // matchValue() gives the result expected for listed states in the current compile mode.
    return new DrvPropsPredicate(matchValue(), pContext);
  }
}
