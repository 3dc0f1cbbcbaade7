package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Une expression qui renvoie les résultats qui correspondent à tous les filtres d'une liste.
 */
public class AndExecExp extends ExecutableExpBase {

  /** Les sous-expressions compilées de cette expression de filtrage multiple. */
  protected ISearchExecutableExp[] fMembers;
  
  /** Constructeur à partir d'un {@link ISearchExecutor}. */
  public AndExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  /** Passe une expression qui n'a pas été compilée dans une expression compilée.  */
  public AndExecExp init(And pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    // Members are compiled with this And pushed on the make context, and it is popped afterwards.
    // If a member throws, the pop is skipped.
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    pMakeContext.pushExp(pExp);
    for (int i=0; i < vMembers.size(); i++) {
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    pMakeContext.popExp();
    return this;
  }
  
  /** Passe des sous-expressions déjà exécutables.  */
  public void init(ISearchExecutableExp[] pMembers) throws Exception {
    // The array is used as given, and compile(search) may reorder it in place.
    fMembers = pMembers;
  }

  /** {@inheritDoc} */
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Every member's predicate is built first, then sorted with COST_COMPARATOR. In matchFalse
    // mode the same sorted predicates are combined by PredicateNand instead.
    ISearchPredicate vSubPredicates[] = new ISearchPredicate[fMembers.length];
    for (int i=0; i < vSubPredicates.length; i++) {
      vSubPredicates[i] = fMembers[i].match(pContext);
    }
    Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
    return fMode == ISearchExecutableExp.ExecMode.match ? new PredicateAnd(vSubPredicates) : new PredicateNand(vSubPredicates);
  }
  
  /** {@inheritDoc} */
  public boolean isSearchable() throws Exception{
    // One searchable member is enough, because it can drive the search while the others filter. An
    // empty And is not searchable.
    for (int i=0; i < fMembers.length; i++) {
      if (fMembers[i].isSearchable()) {return true;}
    }
    return false;
  }
  
  /** {@inheritDoc} */
  public boolean isComplementarySearchable() throws Exception{
    // Complementary search needs every member to support it. An empty And returns true.
    for (int i=0; i < fMembers.length; i++) {
      if (!fMembers[i].isComplementarySearchable()) {return false;}
    }
    return true;
  }
  
  /** 
   * {@inheritDoc}
   * <p>
   * Dans cette implémentation, on est censé connaitre le mode de compilation de cette expression (voir {@link #compile(ISearchExecutableExp.ExecMode)}).
   * Dans le cas où c'est le mode {@link ISearchExecutableExp.ExecMode#search}, c'est le premier
   * membre de ce "et" qui a été compilé en mode search. Donc on fait effectivement une recherche avec ce membre et au fur à et à mesure on
   * filtre les sorties de cette recherche à travers les autres membres de ce "et". Par contre dans le cas où c'est le mode {@link ISearchExecutableExp.ExecMode#complementarySearch}, 
   * c'est que tous les membres de ce "et" ont été compilés en mode complementarySearch. Donc on fabrique un itérateyr qui est l'union des itérateurs respectifs 
   * des membres de ce "et".
   * </p> 
   */
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    if (fMode == ISearchExecutableExp.ExecMode.search) {
      // This relies on compile(search) having moved the chosen searchable member to index 0. An
      // empty member array throws here.
      Iterator<ISearchResultRow.ISearchResultRowInternal> vIt = fMembers[0].search(pContext);
      if (fMembers.length > 1) {
        // Members 1..n-1 were compiled in match mode and only filter the rows produced by member
        // 0.
        ISearchPredicate vSubPredicates[] = new ISearchPredicate[fMembers.length-1];
        for (int i=1; i < fMembers.length; i++) {
          vSubPredicates[i-1] = fMembers[i].match(pContext);
        }
        Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
        vIt = new PredicateFilterIterator<ISearchResultRow.ISearchResultRowInternal>(vIt, new PredicateAnd(vSubPredicates));
      }
      return vIt;
    } else if (fMode == ISearchExecutableExp.ExecMode.complementarySearch) {
      // Each member's iterator is merged by result-row URI order. Null members are skipped.
      List<Iterator<ISearchResultRow.ISearchResultRowInternal>> vListUnion = new ArrayList<Iterator<ISearchResultRow.ISearchResultRowInternal>>(fMembers.length);
      // On active tous les itérateurs.
      for (ISearchExecutableExp vExecExp : fMembers) if (vExecExp != null) vListUnion.add(vExecExp.search(pContext)); 
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    } else {
      // Match modes produce predicates, not iterators, so search is refused for them.
      throw new Exception("Wrong compile mode"+fMode); // Sanity check : au cas où il s'agisse de match.
    }
  }
  
  /**
   * {@inheritDoc}
   * <p>
   * Dans le cas où la compilation est en mode mode search, c'est le premier membre quii est trouvé comme "iterable"
   * qui est choisi comme point d'entrée du "n'importe quoi"&nbsp;; tous les autres sont alors compilés en mode match 
   * (pour être évalués de manière statique sur les quelques produits de ce point d'entrée iterable).
   * </p> 
   * <p>
   * Dans le cas où la compilation est en mode <b>complementarySearch</b>, c'est tous les membres de cette expression 
   * qui sont compilés en mode <b>complementarySearch</b>.
   * </p> 
   */
  public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    // Pour les mode de filtre, on compile toules les sous-expressions en mode filtre.
    case match:
    // For matchFalse the members are still compiled in match mode, because the negation is applied
    // at the And level by PredicateNand.
    case matchFalse:
      for (ISearchExecutableExp vMember : fMembers) {
        vMember.compile(ISearchExecutableExp.ExecMode.match);
      }
      return;
    case search: {
      // Pour le premier membre searchable et les autres avec le mode matchs...
      boolean vSearchFound = false;
      // Only the first searchable member is compiled in search mode and then swapped to index 0.
      // For example, with [a, b, c] and b as the first searchable member, the array becomes [b, a,
      // c]. a was already compiled in match mode at i = 0, so the swap loses nothing.
      for (int i=0; i < fMembers.length; i++) {
        ISearchExecutableExp vMember = fMembers[i];
        if (!vSearchFound && vMember.isSearchable()) {
          vMember.compile(ISearchExecutableExp.ExecMode.search);
          // Si le premier était seul on s'en fiche, sinon on le met en premier
          if (i > 0) {
            ISearchExecutableExp vOther = fMembers[0];
            fMembers[0] = vMember;
            fMembers[i] = vOther;
          }
          vSearchFound = true;
        } else {
          vMember.compile(ISearchExecutableExp.ExecMode.match);
        }
      }
      return;
    }
    case complementarySearch: {
      // Members that report different non-null natural orders are rejected. Members reporting null
      // are neither checked nor used as the reference order.
      Comparator<ISearchResultRow.ISearchResultRowInternal> vComp = null;
      for (ISearchExecutableExp vMember : fMembers) {
        vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        if (vComp == null) {vComp = vMember.getNaturalOrder();} 
        else {
          Comparator<ISearchResultRow.ISearchResultRowInternal> vComp2 = vMember.getNaturalOrder();
          if (vComp2 != null && !vComp.equals(vComp2)) { throw new ScException("Some expressions do not use the same natural order.");}
        }
      }
      return;
    }
    default: throw new Exception("ExecMode unknown:"+pMode);
    }
  }
 
  /** Retourne true si l'une des expressions "and" gère cette donnée. */
  public boolean provideData(String pKey) {
    // One member providing the key is enough. An empty And provides nothing.
    for (ISearchExecutableExp vExp : fMembers) {
      if (vExp.provideData(pKey)) {return true;}
    }
    return false;
  }
  
  /**  Retourne l'ordre natif du "And" qui correspond à l'oordre natif du premier membre de ce "And". */
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    // An empty And has no natural order.
    return fMembers.length>0?fMembers[0].getNaturalOrder():null;
  }
}
