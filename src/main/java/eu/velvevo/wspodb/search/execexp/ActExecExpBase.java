package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.act.IAct.ActStage;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.SrcFeatureTasks;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpActBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.ResultRowTask;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.SortedMap;

/**
 * Base des expressions exécutables concernes les actions
 * 
 *
 */
public abstract class ActExecExpBase  extends ExecutableExpBase {

  /** comparateur pour les taches pour définir un ordre naturel, qui corresponde au index sur "actSortingDt" */
  public static final Comparator<ISearchResultRowInternal> COMPARATOR_TASKS = new Comparator<ISearchResultRowInternal>() {
    
    // Orders by actSortingDt ascending, with the act id breaking ties. Two distinct rows compare
    // equal only if their ids do. Checked exceptions are wrapped because compare cannot declare
    // them.
    @Override
    public int compare(ISearchResultRowInternal pO1, ISearchResultRowInternal pO2) {
      try {
        long vT1 = pO1.getAct().getActSortingDt();
        long vT2 = pO2.getAct().getActSortingDt();
        if (vT1 > vT2) return 1;
        if (vT1 < vT2) return -1;      
        return pO1.getAct().getActId().toString().compareTo(pO2.getAct().getActId().toString());
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } 
  };
  
  /** comparateur pour les tâches pour définir un ordre naturel inverse */
  public static final Comparator<ISearchResultRowInternal> COMPARATOR_TASKS_REVERSED = Collections.reverseOrder(COMPARATOR_TASKS);
  /** comparateur pour les entrées du lien inversé des actions */
  protected static final Comparator<Entry<ValueRevLinkKeyAct,IValue<?>>> COMPARATOR_REVLINKENTRY = new Comparator<Entry<ValueRevLinkKeyAct,IValue<?>>>() {
    // Compares keys only and ignores values. The union built in getIterator expects each input to
    // be sorted in this same order.
    @Override
    public int compare(Entry<ValueRevLinkKeyAct,IValue<?>> pO1, Entry<ValueRevLinkKeyAct,IValue<?>> pO2) {
      return pO1.getKey().compareTo(pO2.getKey());
    }
  };
  /** comparateur inverse pour les entrées du lien inversé des actions */
  protected static final Comparator<Entry<ValueRevLinkKeyAct,IValue<?>>> COMPARATOR_REVLINKENTRY_REVERSED = new Comparator<Entry<ValueRevLinkKeyAct,IValue<?>>>() {
    @Override
    public int compare(Entry<ValueRevLinkKeyAct,IValue<?>> pO1, Entry<ValueRevLinkKeyAct,IValue<?>> pO2) {
      return pO2.getKey().compareTo(pO1.getKey());
    }
  };
  /** Opérateur du test de la période */
  protected String fOpPeriod;
  /** Test de la période */
  protected ISearchFunction fPeriod;
  /** Test du stage */
  protected ISearchFunction fActStages;
  /** Indicateur d'un ordre inverse */
  protected boolean fReverse;
  
  /** Aspect des entrées correspondant aux actions */
  public static class ActPredicate implements ISearchPredicate {
    /** Indicateur si utilisé en contexte booleen, permettant d'attempter la valeur au lieu d'attempter la condition */
    protected boolean fResultAttempted;
    
    /** Indicateur si utilisé en contexte booleen, permettant d'attempter la valeur au lieu d'attempter la condition */    
    public ActPredicate(boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
    }

    /** @return coût bas, constant */
    public int getCostHint() {
      return 2;
    }
    
    /**
     * Non implémenté.
     * 
     * @param pRow row en cours
     * @return jamais, lève une exception
     */
    public boolean match(ISearchResultRowInternal pRow) {
      throw new ScException("Not implemented...");
    }
    
    /**
     * Initalialisé le prédicat de l'ativité pour le contexte donné
     * 
     * @param pExecExp expression de recherche éxécutée del'activité
     * @param pContext contexe de recherche
     * @return prédicat de l'activité
     */
    protected ISearchPredicate initPredicate(ActExecExpBase pExecExp, ISearchContextInternal pContext) {
      // Returns itself. Subclasses can override this to build a predicate that depends on the
      // context.
      return this;
    }
  }

  /** Iterator sur les tâches issues des liens inverses */
  public static class ActIt extends IteratorBufferedNextBase<ISearchResultRowInternal> {
    /** Contexte interne */
    protected ISearchContextInternal fContext;
    /** Iterator des actions restants */
    protected Iterator<Entry<ValueRevLinkKeyAct, IValue<?>>> fSubIt;
    
    /** Initalialisé le parcours des actions */
    protected ActIt initIterator(ActExecExpBase pExecExp, ISearchContextInternal pContext, ValueRevLinksAct pRevLinks) throws Exception {
      // Turns the period operator into a half-open key range [min, max), then merges the iterators
      // over the completed, pending and forthcoming maps chosen by stage.
      fContext = pContext;
      
      // Création des valeurs minimales et maximales 
      final ValueRevLinkKeyAct vMinInclusive;
      final ValueRevLinkKeyAct vMaxExclusive;
      
      // Each operator names the comparison on each side. For example, "lt=.lt" means bounds[0] <=
      // key < bounds[1], and a missing side stays null, meaning unbounded.
      String vOp = pExecExp.fOpPeriod;
      if (vOp != null) {
        // Operators are matched with ==, so fOpPeriod must be the very same String instance as
        // these literals, such as an interned constant. An equal but distinct string falls to the
        // last else branch and gets no bounds.
        if (vOp == "lt=.lt=") {
          long[] vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]);
          // The inclusive upper bound becomes exclusive by adding 1. The period [10, 20] gives
          // keys in [10, 21).
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]+1);
        }
        else if (vOp == "lt=.lt") {
          long[] vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]);
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]);
        }
        else if (vOp == "lt.lt") {
          long[] vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
          // Both ends are exclusive. The period (10, 20) gives keys in [11, 20).
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]+1);
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]);
        }
        else if (vOp == "lt.lt=") {
          long[] vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]+1);
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]+1);
        }
        else if (vOp == "=") {
          // A single value v matches the range [v, v+1).
          long vBounds = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds);
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds+1);
        }
        else if (vOp == "lt") {
          long vBounds = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = null;
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds);
        }
        else if (vOp == "lt=") {
          long vBounds = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = null;
          vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds+1);
        }
        else if (vOp == "gt") {
          long vBounds = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds+1);
          vMaxExclusive = null;
        }
        else if (vOp == "gt=") {
          long vBounds = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
          vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds);
          vMaxExclusive = null;
        }
        else {
          // An unknown operator applies no bounds, so every entry of the selected maps is kept.
          vMinInclusive = null;
          vMaxExclusive = null;
        }
      }
      else { 
        vMinInclusive = null;
        vMaxExclusive = null;
      }
      
      // Conversion du stage
      String[] vActStages = ObjectConverter.getStringList(pExecExp.fActStages.evaluate(pContext));
      
      // Union des parcours selon les stages
      if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, ActStage.completed.name())) {
        // An empty stage list selects all three maps. Each selected map is merged into fSubIt in
        // turn; while fSubIt is still null, the first map with entries starts the chain.
        fSubIt = getIterator(pRevLinks.getCompletedActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, null);
      }
      if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, ActStage.pending.name())) {
        fSubIt = getIterator(pRevLinks.getPendingActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, fSubIt);
      }
      if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, ActStage.forthcoming.name())) {
        fSubIt = getIterator(pRevLinks.getForthcomingActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, fSubIt);
      }
      
      // If no map contributed entries, fSubIt becomes the shared EMPTY_ITERATOR. isEmpty depends
      // on it being that exact instance.
      if (fSubIt == null) fSubIt = CollectionUtil.EMPTY_ITERATOR;

      return this;
    }

    /** @return true si aucun résultat n'existe */
    public boolean isEmpty() {
      // True only when no selected map had entries in the range. This is an identity check against
      // the sentinel.
      return fSubIt == CollectionUtil.EMPTY_ITERATOR;
    }

    /**
     * Obtenir un parcours supplémentaire selon les conditions en paramètre
     * 
     * @param pBigMap big map d'entrée
     * @param pMin valeur min (inclusive) ou null
     * @param pMax valeur max (exclusive) ou null
     * @param pReverse indicateur d'ordre reverse
     * @param pPreviousIt iterateur existant ou null
     * @return iterateur dédié à la condition
     */
    protected  Iterator<Entry<ValueRevLinkKeyAct, IValue<?>>> getIterator(ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> pBigMap,
        ValueRevLinkKeyAct pMin, ValueRevLinkKeyAct pMax, boolean pReverse, Iterator<Entry<ValueRevLinkKeyAct, IValue<?>>> pPreviousIt) {
      // A missing map adds nothing, and the previous iterator is returned unchanged, possibly
      // null.
      if (pBigMap == null) return pPreviousIt;
      
      // sous-selection selon les éventuelles bornes
      SortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = null;
      // Picks a view of the map from the bounds: the whole map, tailMap for a minimum only, subMap
      // for both, or headMap for a maximum only.
      if (pMin == null && pMax == null) vMap = pBigMap.getPojo(); 
      else if (pMin != null) {
        if (pMax == null) vMap = pBigMap.getPojo().tailMap(pMin);
        else vMap = pBigMap.getPojo().subMap(pMin, pMax);
      } 
      else vMap = pBigMap.getPojo().headMap(pMax);
      
      // Reached only for a non-null map. A descending search whose stages have no map therefore
      // still succeeds with an empty iterator.
      if (pReverse) {
        // l'ordre descendant n'est pas supporté
        throw new ScException("Descendant tasks search not implemented!");
      }
      
      // An empty range adds nothing, so fSubIt can stay null and end as EMPTY_ITERATOR, which
      // keeps isEmpty accurate.
      if (vMap.isEmpty()) return pPreviousIt; 

      // Gestion de l'union
      Iterator<Entry<ValueRevLinkKeyAct, IValue<?>>> vSubIt = vMap.entrySet().iterator();
      if (pPreviousIt != null) {
        vSubIt = CollectionUtil.newUnionSortedIterator(pPreviousIt, vSubIt, pReverse?COMPARATOR_REVLINKENTRY_REVERSED:COMPARATOR_REVLINKENTRY);
      }
      
      return vSubIt;
    }
    
    /** @return true si une valeur suivante existe */
    @Override
    public boolean hasNext() {
      try {
        // Returns early while a row is already buffered, so calling hasNext again does not advance
        // fSubIt.
        if (fNext != null) return true;
        
        Entry<ValueRevLinkKeyAct, IValue<?>> vNext = null;
        while(fSubIt.hasNext()) {
          vNext = fSubIt.next();
          // Entries that fail matchConditions are skipped. If fSubIt runs out, vNext stays null
          // and the method returns false.
          if (matchConditions(vNext)) break;
          else vNext = null;
        }
        if (vNext == null) return false;
        // A task is loaded only for a matching entry, using the rid held in its key.
        ISrcTask vTask = SrcFeatureTasks.loadTask(vNext.getKey().getRid(), fContext.getSrcFrom());
        fNext = new ResultRowTask(vTask, fContext);
        return true;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new TunneledException(e);
      }
    }
    
    /**
     * Tester les conditions à une entrée du lien réciproque (de stage)
     * 
     * @param pNext entrée du lien réciproque
     * @return true si validé
     */
    protected boolean matchConditions(Entry<ValueRevLinkKeyAct, IValue<?>> pNext) {
      // Accepts every entry. Subclasses override this to filter.
      return true;
    }
  }


  /**
   * Constructeur
   * 
   * @param pExecutor executor propriétaire
   */
  public ActExecExpBase(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  /**
   * Initialiser l'expression
   * 
   * @param pExp expression de recherche de la gestion de l'activité pour le lien inversé
   * @param pMakeContext contexte de création
   * @return this après initialisation
   * @throws Exception exception éventuelle
   */
  public ActExecExpBase init(ExpActBase pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    fOpPeriod = pExp.getOpPeriod();
    fPeriod = pExp.getPeriod();
    fActStages = pExp.getActStages();
    // fReverse is true when descending order is requested. getNaturalOrder and getIterator both
    // depend on it.
    fReverse = !pExp.isOrderingAscendant();
    return this;
  }
  
  /**
   * @param pContext contexte de recherche
   * @return le prédicat de l'aspect des entrées des tâches
   * @throws Exception exception éventuelle
   */
  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    // matchValue() sets whether the predicate tests the value rather than the condition in a
    // boolean context.
    return new ActPredicate(matchValue()).initPredicate(this, pContext);
  }
  
  /** @return true si exécutable via une recherche */
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  /**
   * @return le comparateur qui correspond à l'ordre naturel des tâches
   */
  @Override
  public Comparator<ISearchResultRowInternal> getNaturalOrder() {
    return fReverse ? COMPARATOR_TASKS_REVERSED : COMPARATOR_TASKS;
  }
}
