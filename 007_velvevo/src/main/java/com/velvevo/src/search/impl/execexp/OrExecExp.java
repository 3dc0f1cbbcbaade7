/*
 * Evaluates a disjunction of member expressions over row iterators kept in URI order. init builds
 * each member through the executor, and compile assigns the OR a mode and, from member
 * capabilities, a mode per member. match and search then read those member modes to merge member
 * results. Match mode unions member filters and searches, matchFalse intersects complementary
 * searches before applying matchFalse filters, search unions member searches and
 * complementarySearch intersects them. compile must run before match or search.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutableExp.ExecMode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.UnionFiltersIterator;
import com.velvevo.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ExecutableExp d'une expression OR
 */
public class OrExecExp extends ExecutableExpBase{

  /**
   * Expression de recherche à compiler
   */
  protected ISearchExecutableExp[] fMembers = null;
  
  /**
   * @param pExecutor
   */
  public OrExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  /**
   * Initialisation de l'expression executable
   * 
   * @param pExp Expression de recherche à compiler
   * @param pMakeContext
   * @return L'ExecutableExp compilée
   * @throws Exception
   */
  public OrExecExp init(Or pExp, IMakeExecutableExpContext pMakeContext) throws Exception{
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    // The OR is pushed as the enclosing expression while members are built in getMembers() order,
    // then popped before returning.
    pMakeContext.pushExp(pExp);
    for(int i=0; i<vMembers.size(); i++) fMembers[i] = getExecutor().makeExecutableExp(vMembers.get(i), pMakeContext);
    pMakeContext.popExp();
    return this;
  }
  
  /**
   * Initialisation de l'expression executable
   * 
   * @param pMembers
   * @throws Exception
   */
  public void init(ISearchExecutableExp[] pMembers) throws Exception{
    // pMembers is stored as given, without going through the make context or the executor.
    fMembers = pMembers;
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isMatchable()
   */
  @Override
  public boolean isMatchable() throws Exception{
    // Always matchable: compile(match) runs members that cannot filter as searches, and the union
    // in match() accepts both kinds.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isMatchableFalse()
   */
  @Override
  public boolean isMatchableFalse() throws Exception{
    // Matchable False si tous les membres sont MatchableFalse ou complementarySearchable.
    for(ISearchExecutableExp vMember : fMembers)
      if(vMember.isMatchableFalse() == false && vMember.isComplementarySearchable() == false) return false;
    // Mirrors compile(matchFalse), which gives each member matchFalse or complementarySearch; an
    // empty OR gives true.
    return true;    
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#match(java.util.Iterator, com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception{
    // Match mode yields rows produced by at least one member. Match members filter wrapped views
    // of the source rows, search members contribute their results, and the 512 in the comment is
    // the figure passed to UnionFiltersIterator. Search iterators move to the array front: members
    // [s1 search, m1 match, s2 search] give [s1], then [s1, m1], then [s2, s1, m1].
    if(fMode == ISearchExecutableExp.ExecMode.match){
      // Optimisation union iterator en supposant que les résultats matchable soit < 512 éléments      
      UnionFiltersIterator<ISearchResultRowInternal> vResulIt = new UnionFiltersIterator<ISearchResultRowInternal>(pRows, 512, ISearchResultRow.COMPARATOR_URI);      
      Iterator<ISearchResultRowInternal>[] vMatchableIt = new Iterator[fMembers.length];
      int vIdx = 0;
      for(ISearchExecutableExp vExecExp : fMembers){
        if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.match){
          vMatchableIt[vIdx++] = vExecExp.match(vResulIt.wrapSourceIterator(), pContext);
        } else {
          System.arraycopy(vMatchableIt, 0, vMatchableIt, 1, vIdx++);
          vMatchableIt[0] = vExecExp.search(pContext);
        }
      }
      // Each member increments vIdx in one of the two branches, so vIdx equals fMembers.length
      // here.
      vResulIt.setFiltersIterator(vMatchableIt, vIdx);
      return vResulIt;
    } else if(fMode == ISearchExecutableExp.ExecMode.matchFalse){
      // ExpMatchFalse = AND (complementarySearch, matchFalse);
      Iterator<ISearchResultRowInternal> vItBase = pRows;      
      // Intersect sur les éléments restant possible, les plus facile à compiler d'abord
      for(ISearchExecutableExp vExecExp : fMembers){
        // complementarySearch members narrow the input first by sorted intersection on
        // COMPARATOR_URI, so the matchFalse filters in the next loop only examine rows left by
        // every intersection; any other member mode raises an error.
        if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.complementarySearch) vItBase = (Iterator<ISearchResultRowInternal>)CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_URI);
        else if(vExecExp.getMode() != ISearchExecutableExp.ExecMode.matchFalse) throw new Exception("Wrong compile mode");
      }
      // On match les elements deja passe par l'intersect
      for(ISearchExecutableExp vExecExp : fMembers) if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.matchFalse){
        // Filters apply in member order, each on the previous one's output; with no members pRows
        // comes back unchanged.
        vItBase = vExecExp.match(vItBase, pContext);        
      }
      return vItBase;
    } else throw new Exception("Wrong compile mode");
}

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isSearchable()
   */
  @Override
  public boolean isSearchable() throws Exception{
    // Searchable si tous les membres sont searchable
    for(ISearchExecutableExp vMember : fMembers) if(vMember.isSearchable() == false) return false;
    // Every member must be searchable because search mode unions every member's search; an empty
    // OR counts as searchable.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isComplementarySearchable()
   */
  @Override
  public boolean isComplementarySearchable() throws Exception{
    // ComplementarySearchable si tous les membres sont complementarySearchable
    for(ISearchExecutableExp vMember : fMembers) if(vMember.isComplementarySearchable() == false) return false;
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception{
    // Search mode merges every member's search by sorted union on COMPARATOR_URI.
    if(fMode == ISearchExecutableExp.ExecMode.search){
      // ExpSearch = OR (search)
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList<Iterator<ISearchResultRowInternal>>(fMembers.length);
      for(ISearchExecutableExp vExecExp : fMembers) vListUnion.add(vExecExp.search(pContext));
      return (Iterator<ISearchResultRowInternal>)CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_URI);      
    } else if(fMode == ISearchExecutableExp.ExecMode.complementarySearch){
      // ExpComplementarySearch = AND(complementaireSearch)
      Iterator<ISearchResultRowInternal> vItResult = fMembers[0].search(pContext);
      // fMembers[0] is read without a length check, so this mode needs at least one member; each
      // later member's result is intersected in array order.
      for(int i=1; i < fMembers.length; i++)
        vItResult = (Iterator<ISearchResultRowInternal>)CollectionUtil.newIntersectSortedIterator(vItResult,fMembers[i].search(pContext), ISearchResultRow.COMPARATOR_URI);
      return vItResult;
    } else throw new Exception("Wrong compile mode");
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#compile(com.velvevo.src.search.ISearchExecutableExp.ExecMode)
   */
  @Override
  public void compile(ExecMode pMode) throws Exception{
    super.compile(pMode);
    switch(pMode){
      case match :
        // ExpMatch = OR (search, match);
        for(ISearchExecutableExp vMember : fMembers){
          // A member that cannot filter rows is compiled to search, and match() adds its results
          // through the union.
          if(vMember.isMatchable()) vMember.compile(ISearchExecutableExp.ExecMode.match);
          else vMember.compile(ISearchExecutableExp.ExecMode.search);
        }
        break;
      case matchFalse :
        // x1 || x2
        for(ISearchExecutableExp vMember : fMembers){
          // Members that cannot run matchFalse are compiled to complementarySearch, which
          // isMatchableFalse has already required of them.
          if(vMember.isMatchableFalse()) vMember.compile(ISearchExecutableExp.ExecMode.matchFalse);
          else vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        }
        break;
      case search :
        // R1 e1 + R2 e2 =>  veut dire qu'il faut faire R1+R2 recherches / m recherches .
        for(ISearchExecutableExp vMember : fMembers){
          // Every member is searched, in line with isSearchable requiring all members to be
          // searchable.
          vMember.compile(ISearchExecutableExp.ExecMode.search);
        }
        break;
      case complementarySearch :
        // (R1-r1)+(R2-r2)...
        for(ISearchExecutableExp vMember : fMembers){
          // Every member runs complementarySearch, as isComplementarySearchable requires of all of
          // them.
          vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        }
        break;
    }
  }
  
  @Override
  public boolean provideData(String pKey){
    // Unlike AndExecExp, the OR provides data for pKey only if every member does. The result
    // starts true, so an empty OR returns true, and the loop keeps querying the remaining members
    // after a false.
    boolean vResult = true;
    for(ISearchExecutableExp vExp : fMembers){
      if(!vExp.provideData(pKey)) vResult = false;
    }
    return vResult;
  }
}
