/*
 * Evaluates a conjunction of member expressions over row iterators kept in URI order. init turns
 * each member search expression into an executable one through the executor. compile then picks a
 * mode for the AND and, from each member's capabilities, a mode for that member. match and search
 * read those member modes to decide whether a member filters an incoming iterator or contributes
 * its own search results, merged by sorted intersection or union. compile must therefore run
 * before match or search, and compile(search) also stores the member that seeds the search in
 * fStartSearch.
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
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.UnionFiltersIterator;
import com.velvevo.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ExecutableExp d'une expression AND
 */
public class AndExecExp extends ExecutableExpBase{

  /**
   * Liste des expressions membres
   */
  protected ISearchExecutableExp[] fMembers = null;
  
  /** Expressions avec laquelle commence une recherche. */
  protected ISearchExecutableExp fStartSearch = null;
  
  /**
   * @param pExecutor
   */
  public AndExecExp(ISearchExecutor pExecutor){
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
  public AndExecExp init(And pExp, IMakeExecutableExpContext pMakeContext) throws Exception{
    // The AND is pushed onto the make context while its members are built, so each member is
    // created with this expression as its enclosing one; the matching pop restores the stack
    // before returning.
    List<ISearchExp> vMembers = pExp.getMembers();
    fMembers = new ISearchExecutableExp[vMembers.size()];
    pMakeContext.pushExp(pExp);
    // Members keep the order of pExp.getMembers(); that order later decides which searchable
    // member seeds a search and in which order filters run.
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
    // An AND can always run in match mode: compile(match) sends each member either to match or to
    // search, so a member that cannot filter rows still contributes by intersection.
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
    // Mirrors compile(matchFalse), which gives each member exactly one of these two modes; with no
    // members the loop never runs and the answer is true.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#match(java.util.Iterator, com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> match(Iterator<ISearchResultRowInternal> pRows, ISearchContextInternal pContext) throws Exception{
    // In match mode the input is narrowed member by member: a match member filters the current
    // iterator, and a search member is intersected with it by URI, which needs both sides sorted
    // by COMPARATOR_URI. Example: members [m1 match, s1 search] give intersect(m1.match(pRows),
    // s1.search()).
    if(fMode == ISearchExecutableExp.ExecMode.match){
      Iterator<ISearchResultRowInternal> vItBase = pRows;
      for(ISearchExecutableExp vExecExp : fMembers){
        if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.match){
          vItBase = vExecExp.match(vItBase, pContext);
        } else if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.search){
          vItBase = (Iterator<ISearchResultRowInternal>)CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_URI);
        } else throw new Exception("Wrong compile mode");
      }
      // With no members pRows comes back unchanged.
      return vItBase;
    } else if(fMode == ISearchExecutableExp.ExecMode.matchFalse){
      // Optimisation union iterator en supposant que les résultats matchFalse soit < 512 éléments
      UnionFiltersIterator<ISearchResultRowInternal> vResulIt = new UnionFiltersIterator<ISearchResultRowInternal>(pRows, 512, ISearchResultRow.COMPARATOR_URI);      
      // In matchFalse mode the result is a union of member results. Members in matchFalse mode
      // filter a wrapped view of the source rows, other members supply their complementary search,
      // and UnionFiltersIterator merges them. Search iterators are shifted to the array front:
      // members [m1 matchFalse, c1, m2 matchFalse] give [m1], then [c1, m1], then [c1, m1, m2].
      Iterator<ISearchResultRowInternal>[] vMatchableIt = new Iterator[fMembers.length];
      int vIdx = 0;
      for(ISearchExecutableExp vExecExp : fMembers){
        if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.matchFalse){
          vMatchableIt[vIdx++] = vExecExp.match(vResulIt.wrapSourceIterator(), pContext);
        } else {
          System.arraycopy(vMatchableIt, 0, vMatchableIt, 1, vIdx++);
          vMatchableIt[0] = vExecExp.search(pContext);
        }
      }
      // Every member increments vIdx in one of the two branches, so vIdx equals fMembers.length
      // here and every slot is filled.
      vResulIt.setFiltersIterator(vMatchableIt, vIdx);
      return vResulIt;
    } else throw new Exception("Wrong compile mode");
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isSearchable()
   */
  @Override
  public boolean isSearchable() throws Exception{
    // Searchable si l'un des membres est searchable.
    for(ISearchExecutableExp vMember : fMembers) if(vMember.isSearchable()) return true;
    // Searchable as soon as one member is, because compile(search) needs only one searchable
    // member to seed the result; with no members this returns false.
    return false;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#isComplementarySearchable()
   */
  @Override
  public boolean isComplementarySearchable() throws Exception{
    // ComplementarySearchable si tout les membres sont complementarySearchable
    for(ISearchExecutableExp vMember : fMembers) if(vMember.isComplementarySearchable() == false) return false;
    // True only when every member supports complementarySearch, the single mode
    // compile(complementarySearch) gives them; an empty member list gives true.
    return true;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)
   */
  @Override
  public Iterator<ISearchResultRowInternal> search(ISearchContextInternal pContext) throws Exception{
    // Search mode starts from fStartSearch, which compile(search) sets only when some member
    // reports isSearchable, so this branch relies on isSearchable having been true. Other search
    // members are intersected first and match members run last, so filters only see rows that
    // survived every intersection. Example: members [a match, b seed, c match, d search] give
    // c.match(a.match(intersect(b.search, d.search))).
    if(fMode == ISearchExecutableExp.ExecMode.search){
      // ExpSearch/Match - On s'appuie sur le Search.
      Iterator<ISearchResultRowInternal> vItBase = fStartSearch.search(pContext);
      // On fait les autres searchs
      for(ISearchExecutableExp vExecExp : fMembers){
        // The seed is skipped because its results already form vItBase; members in match mode are
        // left for the next loop, and any other mode is an error.
        if(vExecExp != fStartSearch){
          if(vExecExp.getMode() == ISearchExecutableExp.ExecMode.search){
            vItBase = (Iterator<ISearchResultRowInternal>)CollectionUtil.newIntersectSortedIterator(vItBase, vExecExp.search(pContext), ISearchResultRow.COMPARATOR_URI);
          } else if(vExecExp.getMode() != ISearchExecutableExp.ExecMode.match) throw new Exception("Wrong compile mode");
        }
      }
      // et les match  (wrapInMatch)
      for(ISearchExecutableExp vExecExp : fMembers) if((vExecExp != fStartSearch) && (vExecExp.getMode() == ISearchExecutableExp.ExecMode.match)){
        vItBase = vExecExp.match(vItBase, pContext);
      }
      return vItBase;
    } else if(fMode == ISearchExecutableExp.ExecMode.complementarySearch){
      // In complementarySearch mode each member runs its complementary search, and the results are
      // merged by sorted union on COMPARATOR_URI.
      List<Iterator<ISearchResultRowInternal>> vListUnion = new ArrayList<Iterator<ISearchResultRowInternal>>(fMembers.length);
      for(ISearchExecutableExp vExecExp : fMembers) vListUnion.add(vExecExp.search(pContext));
      return (Iterator<ISearchResultRowInternal>)CollectionUtil.newUnionSortedIterator(vListUnion, ISearchResultRow.COMPARATOR_URI);
    } else throw new Exception("Wrong compile mode");
}
  
  /* (non-Javadoc)
   * @see com.velvevo.src.search.ISearchExecutableExp#compile(com.velvevo.src.search.ISearchExecutableExp.ExecMode)
   */
  @Override
  public void compile(ExecMode pMode) throws Exception{
    // The base compile runs before the members are compiled; match and search later branch on the
    // inherited fMode.
    super.compile(pMode);
    switch(pMode){
      case match :
        // ExpMatch - Membres matchables en match, les autres en search.
        for(ISearchExecutableExp vMember : fMembers){
          // A member that cannot filter rows runs as a search, and match() intersects its results
          // with the input.
          if(vMember.isMatchable()) vMember.compile(ISearchExecutableExp.ExecMode.match);
          else vMember.compile(ISearchExecutableExp.ExecMode.search);
        }
        break;
      case matchFalse :
        for(ISearchExecutableExp vMember : fMembers){
          // Members that cannot run matchFalse are compiled to complementarySearch, which
          // isMatchableFalse has already checked they support.
          if(vMember.isMatchableFalse()) vMember.compile(ISearchExecutableExp.ExecMode.matchFalse);
          else vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        }
        break;
      case search :
        // ExpSearch/Match - On s'appuie sur le Search.
        // On compile les membres. Get tous les membre searchable + matchSur le premier, 
        // matchSur les suivants
        for(ISearchExecutableExp vMember : fMembers){
          // The first searchable member becomes the seed. Members before it are compiled in match
          // mode whatever their capabilities, and members after it in match when matchable,
          // otherwise in search.
          if(fStartSearch == null){
            // Le premier getSearchable
            if(vMember.isSearchable()){
              fStartSearch = vMember;
              vMember.compile(ISearchExecutableExp.ExecMode.search);
            } else vMember.compile(ISearchExecutableExp.ExecMode.match);
          } else {
            // Les suivants avec match
            if(vMember.isMatchable()) vMember.compile(ISearchExecutableExp.ExecMode.match);
            else vMember.compile(ISearchExecutableExp.ExecMode.search);
          }
        }
        break;
      case complementarySearch :
        for(ISearchExecutableExp vMember : fMembers){
          // Every member is compiled to complementarySearch, as isComplementarySearchable requires
          // of all members.
          vMember.compile(ISearchExecutableExp.ExecMode.complementarySearch);
        }
        break;
    }
  }
  
  /**
   * Data for pKey counts as provided if any member provides it; an empty AND provides nothing.
   */
  @Override
  public boolean provideData(String pKey){
    for(ISearchExecutableExp vExp : fMembers){
      if(vExp.provideData(pKey)) return true;
    }
    return false;
  }
}
