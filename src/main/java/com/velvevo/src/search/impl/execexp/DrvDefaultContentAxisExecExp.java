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
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * L'implémentation de l'expression {@link DrvDefaultContentAxis} qui filtre les ressources dont l'axe de
 * co-contenu par défaut fait partie d'une liste d'axes. Un axe vide est considéré comme l'axe maître.
 */
public class DrvDefaultContentAxisExecExp extends ExecutableExpBase {
  protected ISearchFunction fDefaultContentAxis;

  /**
   * A row matches when its default co-content axis is in the list, and the result is inverted when
   * fResultAttempted is false. Rows without a drv aspect count as not in the list.
   */
  public class DrvPropsPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected String[] fDrvSt;
    protected String[] fDoneSt;
    protected String[] fDefCoAxis;

    /**
     * The axis list is evaluated once here only when its function costs 0.
     */
    public DrvPropsPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
      fResultAttempted = pResultAttempted;
      // Une fonction de coût nul est évaluée une seule fois.
      if (fDefaultContentAxis.getCostFuncHint() == 0) {
        fDefCoAxis = ObjectConverter.getStringList(fDefaultContentAxis.evaluate(pContext));
      }
    }

    protected String[] getDefCoAxis(ISearchContext.ISearchContextInternal pContext) throws Exception {
      // The cached list is returned when the function costs 0. Otherwise the list is evaluated
      // again for each row.
      if (fDefCoAxis != null) return fDefCoAxis;
      return ObjectConverter.getStringList(fDefaultContentAxis.evaluate(pContext));
    }

    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IDrvAspect vDrvInfo = pEntry.getSrcNode().getAspect(IDrvAspect.TYPE);
        if (vDrvInfo == null) return !fResultAttempted;
        String[] vDefCoAxisList = getDefCoAxis(pEntry.getContext());
        String vDefCoAxis = vDrvInfo.getDefaultContentAxis();
        // Un axe vide désigne l'axe maître.
        if (vDefCoAxis.length() == 0) {
          // An empty axis is mapped to MASTER_AXIS, so a list naming the master axis matches
          // resources that declare no axis.
          vDefCoAxis = DrvDefaultContentAxis.MASTER_AXIS;
        }
        // Comparison is exact string equality, and an empty list never matches.
        for (int i = 0; i < vDefCoAxisList.length; i++) {
          if (vDefCoAxis.equals(vDefCoAxisList[i])) return fResultAttempted;
        }
        return !fResultAttempted;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /** {@inheritDoc} */
    @Override
    public int getCostHint() {
      // A fixed weight used when an And sorts its predicates by cost.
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

  /**
   * {@inheritDoc}
   * <p>
   * Dans cette implémentation, on reconstruit un prédicat qui est directement basé la méthode
   * {@link ISearchResultRow.ISearchResultRowInternal#getSrcNode()} afin de déterminer l'axe de co-contenu par défaut.
   * </p>
   */
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // The predicate captures matchValue() and the context at creation.
    return new DrvPropsPredicate(matchValue(), pContext);
  }
}
