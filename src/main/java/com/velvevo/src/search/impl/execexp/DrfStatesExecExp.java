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
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * L'implémentation de l'expression {@link DrfStates} qui filtre en fonction de l'état du delivery-request
 * {@link IDrfAspect delivery-request}. 
 */
public class DrfStatesExecExp extends ExecutableExpBase {
  
  protected ISearchFunction fDrfStates;

  /**
   * A row matches when its drf state is in the list, and the result is inverted when
   * fResultAttempted is false. Rows without a drf aspect count as not in the list.
   */
  public class DrfPropsPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected String[] fDrfSt;
    
    public DrfPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
      // fResultAttempted is the result a listed state must produce: true for match, false for a
      // negated match.
      fResultAttempted = pResultAttempted;
      // Une fonction de coût nul est évaluée une seule fois.
      if (fDrfStates.getCostFuncHint() == 0) fDrfSt = ObjectConverter.getStringList(fDrfStates.evaluate(pContext));
    }
    
    protected String[] getDrfSt(ISearchContext.ISearchContextInternal pContext) throws Exception {
      // The list is cached only when the function's cost is 0. Otherwise it is re-evaluated for
      // each row with that row's context.
      if (fDrfSt != null) return fDrfSt;
      return ObjectConverter.getStringList(fDrfStates.evaluate(pContext));
    }
    
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrfAspect vDrfInfo = pEntry.getSrcNode().getAspect(IDrfAspect.TYPE);
        if (vDrfInfo == null) return !fResultAttempted;
        String[] vDrfStatuses = getDrfSt(pEntry.getContext());        
        // The state is compared through its string form against the listed values.
        String vState = vDrfInfo.getDrfState(true).toString();
        return ObjectConverter.stringListContain(vDrfStatuses, vState) == fResultAttempted;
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
  public DrfStatesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Passe une expression qui n'a pas été compilée dans une expression compilée. 
   */
  public ISearchExecutableExp init(DrfStates pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fDrfStates = pExp.getDrfStates();
    return this;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Dans cette implémentation, on reconstruit un prédicat qui est directement
   * basé la méthode {@link ISearchResultRow.ISearchResultRowInternal#getSrcNode()} afin de d<b>é</b>terminer l'état du delivery-request en cours. 
   * </p>
   */
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // matchValue() gives the result expected for listed states in the current compile mode.
    return new DrfPropsPredicate(matchValue(), pContext);
  }
}
