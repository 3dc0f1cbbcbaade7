/*
 * Runs a conjunction of sub-expressions in one of the modes that compile stores and that match and
 * search read later, so compile must run first. compile picks a mode for each member. In search
 * mode one searchable member drives the iteration and the others become row filters. In
 * complementarySearch mode the complements of all members are searched and merged into one union
 * sorted by URI. match builds a cost-sorted AND or NAND predicate from the members' predicates.
 * The member array is shared between these steps, and compile may reorder it.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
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

public class AndExecExp extends ExecutableExpBase {

  /**
   * Members in evaluation order. In search mode compile moves the driving member to index 0, and
   * search depends on that.
   */
  protected ISearchExecutableExp[] fMembers;

  public AndExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  /**
   * Each member of the And becomes an executable through the executor, in the same order. compile
   * still has to be called afterwards.
   */
  public AndExecExp init(And pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    for(int i = 0; i < vMembers.size(); i++){
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    return this;
  }
  
  /**
   * The given array is stored as is, so any reordering done later by compile also shows in the
   * caller's array.
   */
  public void init(ISearchExecutableExp[] pMembers) throws Exception {
    fMembers = pMembers;
  }

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length];
    for (int i = 0; i < vSubPredicates.length; i++) {
      vSubPredicates[i] = fMembers[i].match(pContext);
    }
    // Sub-predicates are ordered with COST_COMPARATOR before they are combined.
    Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
    // Any mode other than match, such as matchFalse, produces the negated NAND form.
    return fMode == ExecMode.match ? new PredicateAnd(vSubPredicates) : new PredicateNand(vSubPredicates);
  }

  /**
   * One searchable member is enough, because search iterates that member and filters its rows with
   * the others. An empty And gives false.
   */
  @Override
  public boolean isSearchable() throws Exception {
    for (int i = 0; i < fMembers.length; i++) {
      if (fMembers[i].isSearchable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The complement of an AND is the union of the members' complements, so every member must
   * support complementary search. An empty And gives true.
   */
  @Override
  public boolean isComplementarySearchable() throws Exception {
    for (int i = 0; i < fMembers.length; i++) {
      if(!fMembers[i].isComplementarySearchable()){
        return false;
      }
    }
    return true;
  }

  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    if(fMode == ExecMode.search){
      // Recherche avec des predicates à inclure
      Iterator<ISearchResultRowInternal> vIt = fMembers[0].search(pContext);
      if(fMembers.length > 1){
        // Members 1 and up were compiled in match mode, and their predicates are combined as an
        // AND that filters the rows of member 0.
        ISearchPredicate[]vSubPredicates = new ISearchPredicate[fMembers.length-1];
        for (int i = 1; i < fMembers.length; i++) {
          vSubPredicates[i-1] = fMembers[i].match(pContext);
        }
        Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
        vIt = new PredicateFilterIterator<ISearchResultRowInternal>(vIt, new PredicateAnd(vSubPredicates));
      }
      return vIt;
    }else if(fMode == ExecMode.complementarySearch){
      // Union des recherches complémentaires de chaque membre
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList<>(fMembers.length);
      for (ISearchExecutableExp vExecExp : fMembers) {
        if(vExecExp != null){
          vListUnion.add(vExecExp.search(pContext));
        }
      }
      // The members' complementary searches are merged in URI order. compile has already rejected
      // members whose non-null natural orders differ.
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    }else{
      throw new Exception("Wrong compile mode"+fMode);
    }
  }
  
  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    case match:
    // Both match modes compile the members in plain match mode, and the negation is applied once,
    // by the NAND in match.
    case matchFalse:
      for (ISearchExecutableExp vMember : fMembers) {
        vMember.compile(ExecMode.match);
      }
      break;  
    case search:
      boolean vSearchFound = false;
      for (int i = 0; i < fMembers.length; i++) {
        ISearchExecutableExp vMember = fMembers[i];
        // Example: with members [A, B, C] and only B searchable, B is compiled in search mode and
        // swapped to the front, giving [B, A, C]. A and C are compiled in match mode, and so is
        // any later searchable member.
        if(!vSearchFound && vMember.isSearchable()){
          // Prendre le premier en recherche (Donc si recherche possible il faut y aller).
          vMember.compile(ExecMode.search);
          // Pour placer la recherche dans le bon ordre sur le premier champ idéalement
          if(i > 0){
            ISearchExecutableExp vOther = fMembers[0];
            fMembers[0] = vMember;
            fMembers[i] = vOther;
          }
          vSearchFound = true;
        }else{
          vMember.compile(ExecMode.match);
        }
      }
      break;  
    case complementarySearch:
      Comparator<ISearchResultRowInternal> vComp = null;
      for (ISearchExecutableExp vMember : fMembers) {
        // Recherche par défaut (Tout est en recherche).
        vMember.compile(ExecMode.complementarySearch);
        // Until a non-null natural order is seen, each member's order becomes the reference.
        if(vComp == null){
          vComp = vMember.getNaturalOrder();
        }else{
          // On ne peut optimizer la complementarySearch que si tout le monde renvoi un order "naturel" sur les resultats
          // et qui soit le même.
          Comparator<ISearchResultRowInternal> vComp2 = vMember.getNaturalOrder();
          // A member with no natural order is accepted. Only a non-null order that differs from
          // the reference fails.
          if(vComp2 != null && !vComp.equals(vComp2)){
            throw new ScException("Some expressions do not use the same natural order.");
          }
        }
      }
      break;  
    default:
      throw new Exception("ExecMode unknown:" + pMode);
    }
  }

  @Override
  public boolean provideData(String pKey) {
    for (ISearchExecutableExp vExp : fMembers) {
      // The And provides a data key as soon as any one member does.
      if(vExp.provideData(pKey)){
        return true;
      }
    }
    return false;
  }

  @Override
  public Comparator<ISearchResultRowInternal> getNaturalOrder() {
    // This is the order of the member at index 0, which drives the search in search mode. It is
    // null when there are no members.
    return fMembers.length > 0 ? fMembers[0].getNaturalOrder() : null;
  }
  
}
