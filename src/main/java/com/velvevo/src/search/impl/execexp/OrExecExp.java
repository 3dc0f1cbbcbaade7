/*
 * Runs a disjunction of sub-expressions in the mode that compile stores, so compile must run
 * before match or search. In search mode every member searches, and the rows are merged into one
 * union sorted by URI. In complementarySearch mode one member's complementary search drives the
 * iteration. The other members, compiled in matchFalse mode, filter those rows through an AND of
 * their predicates. match builds a cost-sorted OR or NOR predicate, and compile may reorder the
 * shared member array.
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
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OrExecExp extends ExecutableExpBase {

  /**
   * Members in evaluation order. In complementarySearch mode compile moves the driving member to
   * index 0.
   */
  protected ISearchExecutableExp[] fMembers = null;

  public OrExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  public OrExecExp init(Or pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    for(int i = 0; i < vMembers.size(); i++){
      fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    }
    return this;
  }

  public void init(ISearchExecutableExp[] pMembers) throws Exception {
    fMembers = pMembers;
  }  

  /**
   * Stores the members and sets match mode directly instead of going through compile, so the
   * members keep whatever mode they already have. The assert expects that no mode has been set
   * yet.
   */
  public void initMatchCompiled(ISearchExecutableExp[] pMembers) throws Exception {
    assert(fMode == null);
    fMode = ExecMode.match;
    fMembers = pMembers;
  }  

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    ISearchPredicate[] vSubPredicates = new ISearchPredicate[fMembers.length];
    for (int i = 0; i < vSubPredicates.length; i++) {
      vSubPredicates[i] = fMembers[i].match(pContext);
    }
    Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
    // Any mode other than match produces the negated NOR form.
    return fMode == ExecMode.match ? new PredicateOr(vSubPredicates) : new PredicateNor(vSubPredicates);
  }

  /**
   * A union needs a search from every member. An empty Or counts as searchable.
   */
  @Override
  public boolean isSearchable() throws Exception {
    for (int i = 0; i < fMembers.length; i++) {
      if(!fMembers[i].isSearchable()){
        return false;
      }
    }
    return true;
  }

  /**
   * The complement of an OR is the intersection of the complements. So one member that supports
   * complementary search can drive it while the others filter. An empty Or gives false.
   */
  @Override
  public boolean isComplementarySearchable() throws Exception {
    for (int i = 0; i < fMembers.length; i++) {
      if(fMembers[i].isComplementarySearchable()){
        return true;
      }
    }
    return false;
  }

  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception {
    if(fMode == ExecMode.search){
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList<>(fMembers.length);
      for (ISearchExecutableExp vExecExp : fMembers) {
        // Null members are skipped when the union is built.
        if(vExecExp != null){
          vListUnion.add(vExecExp.search(pContext));
        }
      }
      return CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    }else if(fMode == ExecMode.complementarySearch){
      // Recherche complémentaire du premier membre, filtrée par les predicates des autres
      Iterator<ISearchResultRowInternal> vIt = fMembers[0].search(pContext);
      if(fMembers.length > 1){
        // The other members were compiled in matchFalse mode. Combining their predicates with AND
        // keeps only the rows for which each of them evaluates false.
        ISearchPredicate[]vSubPredicates = new ISearchPredicate[fMembers.length-1];
        for (int i = 1; i < fMembers.length; i++) {
          vSubPredicates[i-1] = fMembers[i].match(pContext);
        }
        Arrays.sort(vSubPredicates, ISearchPredicate.COST_COMPARATOR);
        vIt = new PredicateFilterIterator<ISearchResultRowInternal>(vIt, new PredicateAnd(vSubPredicates));
      }
      return vIt;
    }else{
      throw new Exception("Wrong compile mode"+fMode);
    }
  }
  
  
  @Override
  public void compile(ExecMode pMode) throws Exception {
    super.compile(pMode);
    switch (pMode) {
    case match:
    case matchFalse:
      for (ISearchExecutableExp vMember : fMembers) {
        vMember.compile(ExecMode.match);
      }
      break;  
    case search:
      Comparator<ISearchResultRowInternal> vComp = null;
      for (ISearchExecutableExp vMember : fMembers) {
        // Recherche par défaut (Tout est en recherche)
        vMember.compile(ExecMode.search);
        // Until a non-null natural order is seen, each member's order becomes the reference. After
        // that, only a differing non-null order fails.
        if(vComp == null){
          vComp = vMember.getNaturalOrder();
        }else{
          // On ne peut optimizer la search que si tout le monde renvoi un order "naturel" sur les resultats and que ce soit le même.
          Comparator<ISearchResultRowInternal> vComp2 = vMember.getNaturalOrder();
          if(vComp2 != null && !vComp.equals(vComp2)){
            throw new ScException("Some expressions do not use the same natural order.");
          }
        }
      }
      break;
    case complementarySearch:{
      boolean vSearchFound = false;
      for (int i = 0; i < fMembers.length; i++) {
        ISearchExecutableExp vMember = fMembers[i];
        // Example: with members [A, B, C] where A and B support complementary search, A stays at
        // index 0 and is compiled in complementarySearch mode. B and C are compiled in matchFalse
        // mode.
        if(!vSearchFound && vMember.isComplementarySearchable()){
          // Prendre le premier en recherche (Donc si recherche possible il faut y aller).
          vMember.compile(ExecMode.complementarySearch);
          // Pour placer la recherche dans le bon ordre sur le premier champ idéalement
          if(i > 0){
            ISearchExecutableExp vOther = fMembers[0];
            fMembers[0] = vMember;
            fMembers[i] = vOther;
          }
          vSearchFound = true;
        }else{
          vMember.compile(ExecMode.matchFalse);
        }
      }
      break; 
    } 
    default:
      throw new Exception("ExecMode unknown:" + pMode);
    }
  }
  
  @Override
  public boolean provideData(String pKey) {
    // The Or provides a key only when every member provides it, since a row can come from any
    // member. An empty Or gives true.
    boolean vResult = true;
    for (ISearchExecutableExp vExp : fMembers) {
      if(!vExp.provideData(pKey)){
        vResult = false;
      }
    }
    return vResult;
  }

  @Override
  public Comparator<ISearchResultRowInternal> getNaturalOrder() {
    // This is the order of the member at index 0. It is null for an empty Or.
    return fMembers.length > 0 ? fMembers[0].getNaturalOrder() : null;
  }
  

}
