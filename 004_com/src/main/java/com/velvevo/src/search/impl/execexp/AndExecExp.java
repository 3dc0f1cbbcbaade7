/*
 * Evaluates a logical AND over sub-expressions in one of three modes: match, search or
 * complementarySearch. init turns each member of an And into an executable through the executor,
 * then compile must run before match or search, since it hands the mode to the base class and
 * reorders fMembers so the member that drives iteration sits at index 0. match builds every
 * member's predicate and wraps them in PredicateAnd for match mode or PredicateNand otherwise.
 * search either iterates the first member and filters by the others' predicates, or merges all
 * members' iterators in natural order.
 */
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
 * Représente le ET logique. Va donc être une instance de <code>PredicateNand</code> ou de <code>PredicateAnd</code>
 * <br/>
 * @see PredicateAnd
 */
public class AndExecExp extends ExecutableExpBase {

  /**
   * After compile in search or complementarySearch mode, index 0 holds the member that drives
   * iteration and natural order.
   */
  protected ISearchExecutableExp[]  fMembers;

  public AndExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Builds one executable per member of the And, keeping their order, and returns this for
   * chaining.
   */
  public AndExecExp init(And pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    for (int i = 0; i < vMembers.size(); i++) {
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    return this;
  }

  /**
   * The array is stored as given, so compile may later reorder the caller's array.
   */
  public void init(ISearchExecutableExp[] pMembers) {
    fMembers = pMembers;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length];
    for (int i = 0; i < vSubPredicates.length; i++)
      vSubPredicates[i] = fMembers[i].match(pContext);
    // On trie les prédicats selon leur Cout
    Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
    // Only match mode gives PredicateAnd; any other mode, such as matchFalse, gives PredicateNand
    // over the same sorted predicates.
    return fMode == ISearchExecutableExp.ExecMode.match ? (ISearchPredicate) new PredicateAnd(vSubPredicates) : (ISearchPredicate) new PredicateNand(vSubPredicates);
  }

  @Override
  public boolean isSearchable() {
    // One searchable member is enough, because search lets that member iterate and uses the others
    // only as filters.
    for (int i = 0; i < fMembers.length; i++)
      if (fMembers[i].isSearchable())
        return true;
    return false;
  }
  
  @Override
  public boolean isComplementarySearchable() {
    // Holds the first non-null natural order key; every later member must report that same key.
    String vCompKey = null;
    for (int i = 0; i < fMembers.length; i++) {
      if (!fMembers[i].isComplementarySearchable()) return false;
      else if (vCompKey == null) vCompKey = fMembers[i].getNaturalOrderKey();
      else if (vCompKey != fMembers[i].getNaturalOrderKey()) return false;
    }
    // Also reached with no members, which counts as complementary searchable.
    return true;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    if (fMode == ISearchExecutableExp.ExecMode.search) {
      // Soit l'iterator n'applique le predicat. Soit il est embarque dans un sous iterator
      Iterator<ISearchResultRow.ISearchResultRowInternal> vIterator = fMembers[0].search(pContext);
      if (fMembers.length > 1) {
        ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length - 1];
        // L'iterateur soit il est filtrer opar le prédicat complet. Soit il est filtré par les prédicats enfants
        for (int i = 1; i < fMembers.length; i++) {
          vSubPredicates[i - 1] = fMembers[i].match(pContext);
        }
        Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);

        vIterator = new PredicateFilterIterator<>(vIterator, new PredicateAnd(vSubPredicates));
      }
      return vIterator;
    } else if (fMode == ISearchExecutableExp.ExecMode.complementarySearch) {
      // Null members are skipped; the merge order comes from fMembers[0] through getNaturalOrder.
      List<Iterator<ISearchResultRow.ISearchResultRowInternal>> vListUnion = new ArrayList<>(fMembers.length);
      for (ISearchExecutableExp vExecExp:fMembers) {
        if (vExecExp != null) 
          vListUnion.add(vExecExp.search(pContext));
      }
      return CollectionUtil.newUnionSortedIterator(vListUnion, getNaturalOrder(pContext));
    } else 
        throw new ScException("Wrong compile mode" + fMode);
  }
  
  @Override
  public void compile(ISearchExecutableExp.ExecMode pMode) {
    // The base compile runs before any member is compiled or moved.
    super.compile(pMode);
    switch (pMode) {
    case match:
    // Both match modes compile members in plain match mode, because negation is applied by
    // PredicateNand in match().
    case matchFalse:
      for (ISearchExecutableExp vMember:fMembers) 
        vMember.compile(ISearchExecutableExp.ExecMode.match);
      break;
    case search:
      // Only the first searchable member is compiled for search and swapped to index 0; for
      // [A,B,C] with B first searchable, the result is [B,A,C], with A and C in match mode.
      boolean vSearchFound = false;
      for (int i = 0; i < fMembers.length; i++) {
        ISearchExecutableExp vMember = fMembers[i];
        if (!vSearchFound && vMember.isSearchable()) {
          vMember.compile(ISearchExecutableExp.ExecMode.search);
          if (i > 0) { // Swap de l'indice 0 avec i
            ISearchExecutableExp vOther = fMembers[0];
            fMembers[0] = vMember;
            fMembers[i] = vOther;
          }
          vSearchFound = true;
        } else  
          vMember.compile(ISearchExecutableExp.ExecMode.match);
      }
      break;
      
    case complementarySearch:
      // Every member is compiled for complementarySearch, and the first with a non-null natural
      // order key moves to index 0.
      boolean vFixOrderFound = false;
      for (int i = 0; i < fMembers.length; i++) {
        ISearchExecutableExp vMember = fMembers[i];
        vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        if (!vFixOrderFound && vMember.getNaturalOrderKey() != null) {
          // swap le premier
          if (i > 0) {
            ISearchExecutableExp vOther = fMembers[0];
            fMembers[0] = vMember;
            fMembers[i] = vOther; 
          }
          vFixOrderFound = true;
        }
      }
      break;
    default:
      throw new ScException("ExecMode unknown:" + pMode);
    }
  }
  
  @Override
  public boolean provideData(String pKey) {
    // Data is provided if any member provides it.
    for (ISearchExecutableExp vExp:fMembers) 
      if (vExp.provideData(pKey)) return true;
    return false;
  }
  
  @Override
  public String getNaturalOrderKey() {
    // With no members there is no key.
    return fMembers.length > 0 ? fMembers[0].getNaturalOrderKey() : null;
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(ISearchContext.ISearchContextInternal pContext) {
    // With no members, the order falls back to the context's natural order.
    return fMembers.length > 0 ? fMembers[0].getNaturalOrder(pContext) : pContext.getNaturalOrder();
  }
}
