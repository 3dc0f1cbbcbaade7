/*
 * Compiles an ISearchRequest into a tree of ISearchExecutableExp built by the given executors,
 * then runs it either as a search yielding result rows or as a match test on one row. The
 * constructor copies settings and compiles column functions (except for match requests), then
 * compileExp assigns executors to leaf expressions, rebuilds And, Or and Not nodes around them,
 * and pushes the data keys the columns need into the tree before compiling it. The compiled
 * request is also its own default context, which each new Context copies. The inner
 * MakeExecutableExpContext carries the executors, the leaf map and the expression stack during
 * that compilation.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.util.ResultRowCount;
import com.velvevo.src.search.impl.execexp.AndExecExp;
import com.velvevo.src.search.impl.execexp.NotExecExp;
import com.velvevo.src.search.impl.execexp.OrExecExp;
import com.velvevo.src.search.impl.execexp.RootFolderExecExp;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implémentation de la classe ISearchRequestCompiled.
 * Cette classe est construite à partir d'une ISearchRequest.
 */

public class RequestCompiled extends ContextBase implements ISearchRequestCompiled.ISearchRequestCompiledInternal {

  /**
   * Shared empty array, so getDataKeys returns an empty array rather than null when no column
   * needs data.
   */
  protected static final String[] EMPTY_STR_ARRAY = {};

  protected ISearchRequest.ResultType fResultType;
  protected List<String> fColumnNames = Collections.emptyList();
  /**
   * Stays null when the request has no columns; getColumnFunction then throws
   * NullPointerException.
   */
  protected ISearchFunction[] fColumnFunctions = null;

  /**
   * Set by compileExp in the constructor; every execution method relies on it.
   */
  protected ISearchExecutableExp fMainExecExp = null;
  protected String[] fDataKeys = EMPTY_STR_ARRAY;

  /** Product a RequestCompiled from an ISearchRequest */
  public RequestCompiled(ISearchRequest pFromRequest, List<ISearchExecutor> pExecutors) throws Exception {
    fResultType = pFromRequest.getResultType();
    // A match request copies neither context settings nor columns; only its expression is
    // compiled, in match mode.
    if (fResultType != ISearchRequest.ResultType.match) {
      pFromRequest.getDefaultContext().copyTo(this);
      List<String> vCols = pFromRequest.getColumnNames();
      if (vCols.size() > 0) {
        fColumnNames = new ArrayList<String>(vCols);
        fColumnFunctions = new ISearchFunction[fColumnNames.size()];
        for (int i = 0; i < fColumnFunctions.length; i++) {
          // Each column function is compiled against this request with the same executors, keeping
          // the index order of fColumnNames.
          fColumnFunctions[i] = pFromRequest.getColumnFunction(i).compile(this, pExecutors);
        }
      }
    }
    compileExp(pFromRequest, pExecutors);
  }

  // implement ISearchRequestCompiled
  @Override
  public ISearchExp getMainExpression() {
    // Always null; the source expression is not kept once compiled.
    return null;
  }

  @Override
  public ISearchContext getDefaultContext() {
    return this;
  }

  @Override
  public ISearchRequest.ResultType getResultType() {
    return fResultType;
  }

  @Override
  public List<String> getColumnNames() {
    return fColumnNames;
  }

  @Override
  public ISearchFunction getColumnFunction(int pColumn) {
    return fColumnFunctions[pColumn];
  }

  @Override
  public ISearchContext newContext() throws Exception {
    return new Context(this);
  }

  @Override
  public Iterator<ISearchResultRow> executeSearch(ISearchContext pContext) throws Exception {
    // Match requests can only be run through executeMatch.
    if (fResultType == ISearchRequest.ResultType.match) throw new ScException("Method not allowed with result type 'match'.");
    if (pContext == null) pContext = new Context(this);
    Iterator<? super ISearchResultRow.ISearchResultRowInternal> vItResult = fMainExecExp.search((ISearchContext.ISearchContextInternal) pContext);
    // Skips startOffset rows first. If rows run out during the skip, entries returns an empty
    // iterator and count returns a zero count; for example, startOffset 5 over 3 rows gives no
    // rows or a count of 0.
    for (int i = 0; i < pContext.getStartOffset(); i++) {
      if (vItResult.hasNext()) vItResult.next();
      else {
        switch (fResultType) {
        case entries:
          return CollectionUtil.EMPTY_ITERATOR;
        case count:
          ISearchResultRow vRow = new ResultRowCount(pContext, 0);
          return CollectionUtil.newSingletonIterator(vRow);
        default:
          throw new AssertionError("ResultType uknown");
        }
      }
    }
    switch (fResultType) {
    case entries:
      // A positive max wraps the iterator, so max 10 over 25 remaining rows yields 10; zero or a
      // negative value returns every remaining row.
      if (pContext.getMaxResults() > 0) return new MaxResultsIterator<>((Iterator<ISearchResultRow.ISearchResultRowInternal>) vItResult, pContext.getMaxResults());
      else return (Iterator<ISearchResultRow>) vItResult;
    case count:
      // Count mode drains the iterator and returns one ResultRowCount row. Without a max, 9 rows
      // and startOffset 2 give a count of 7.
      int vResult = 0;
      int vMaxResult = pContext.getMaxResults();
      if (vMaxResult > 0) {
        while (vItResult.hasNext() && ++vResult != vMaxResult) {
          vItResult.next();
        }
      } else {
        while (vItResult.hasNext()) {
          vResult++;
          vItResult.next();
        }
      }
      ISearchResultRow vRow = new ResultRowCount(pContext, vResult);
      return CollectionUtil.newSingletonIterator(vRow);
    default:
      throw new AssertionError("ResultType unknown");
    }
  }

  @Override
  public Iterator<ISearchResultRow> executeSearch(ISrcServer pSrcFrom) throws Exception {
    // Binds the given source server to a fresh context before searching.
    return executeSearch(new Context(this).setSrcFrom(pSrcFrom));
  }

  @Override
  public boolean executeMatch(ISearchResultRow pRow, ISearchContext pContext) throws Exception {
    if (pContext == null) pContext = new Context(this);
    // match(context) yields a matcher bound to that context, which then tests the single row.
    return fMainExecExp.match((ISearchContext.ISearchContextInternal) pContext).match((ISearchResultRow.ISearchResultRowInternal)pRow);
  }

  @Override
  public String[] getDataKeys() {
    return fDataKeys;
  }

  protected void compileExp(ISearchRequest pFromRequest, List<ISearchExecutor> pExecutors) throws Exception {
    // With no executors, the default executor is appended to the caller's own list.
    if (pExecutors.size() == 0) pExecutors.add(getDefaultExecutor());
    MakeExecutableExpContext vMakeContext = new MakeExecutableExpContext(pExecutors);

    ISearchExp vMainExp = pFromRequest.getMainExpression();
    // With several executors and a logical root, a first visitor pass maps every leaf to its
    // executable form; the And, Or and Not nodes are then rebuilt over those leaves. The map is
    // keyed by identity, so equal but distinct leaf objects keep separate entries.
    if (pExecutors.size() > 1) {
      if (isLogicalExp(vMainExp)) {
        IdentityHashMap<ISearchExp, ISearchExecutableExp> vMapExpLeaf = new IdentityHashMap<>();
        vMainExp.acceptExpVisitor(new MakeExecExpLeaf(vMapExpLeaf, pExecutors, vMakeContext));
        vMakeContext.fMapExpLeaf = vMapExpLeaf;
        fMainExecExp = makeExecLogicalExp(vMainExp, pExecutors, vMakeContext);
      } else {
        fMainExecExp = makeExecLeafExp(vMainExp, pExecutors, vMakeContext);
      }
    } else {
      // A single executor is given the whole expression, logical nodes included; a null result
      // means it cannot run it.
      fMainExecExp = pExecutors.get(0).makeExecutableExp(vMainExp, vMakeContext);
      if (fMainExecExp == null) throw new Exception("No executor found for : " + vMainExp);
    }
    if (fResultType != ISearchRequest.ResultType.match) {
      // A non-searchable tree is wrapped as And(RootFolderExecExp, tree), with the root folder
      // member first.
      if (!fMainExecExp.isSearchable()) {
        AndExecExp vAndWrapper = new AndExecExp(getDefaultExecutor());
        ISearchExecutableExp[] vMembers = new ISearchExecutableExp[2];
        vMembers[0] = new RootFolderExecExp(getDefaultExecutor());
        vMembers[1] = fMainExecExp;
        vAndWrapper.init(vMembers);
        fMainExecExp = vAndWrapper;
      }
      if (pFromRequest.getColumnNames().size() > 0) {
        // Data keys from all column functions are gathered without duplicates and handed to the
        // tree through provideData; this happens before compile, which is the last step in both
        // modes.
        Set<String> vDataKeys = new HashSet<>();
        for (int i = 0; i < fColumnFunctions.length; i++) {
          fColumnFunctions[i].listDataToProvide(vDataKeys);
        }
        if (vDataKeys.size() > 0) {
          fDataKeys = vDataKeys.toArray(new String[vDataKeys.size()]);
          for (int i = 0; i < fDataKeys.length; i++)
            fMainExecExp.provideData(fDataKeys[i]);
        }
      }
      fMainExecExp.compile(ISearchExecutableExp.ExecMode.search);
    } else {
      fMainExecExp.compile(ISearchExecutableExp.ExecMode.match);
    }
  }


  /** Fabrique une ISearchExecutableExp à partir d'une ISearchExp feuille.
   * Elle interroge les executors en leur demandant s'ils peuvent exécuter l'expression.
   * Elle gère aussi le cas des exécuteurs concurrents et coalescents.
   * @param pExp l'expression recherchée
   * @param pExecutors la liste des exécuteurs
   * @param pMakeContext le contexte de la construction de l'excécuteur
   */
  protected ISearchExecutableExp makeExecLeafExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    ISearchExecutableExp vResult = null;
    List<ISearchExecutableExp> vExpToCoalesce = null;
    // Each executor is asked in list order; the first non-null result becomes the primary result.
    for (ISearchExecutor vSearchExecutor : pExecutors) {
      ISearchExecutableExp vExecExp = vSearchExecutor.makeExecutableExp(pExp, pMakeContext);
      if (vExecExp != null) {
        if (vResult == null) vResult = vExecExp;
        else if (vResult.getExecutor().isCoalescable(vSearchExecutor, pExp, pMakeContext) || vSearchExecutor.isCoalescable(vResult.getExecutor(), pExp, pMakeContext)) {
          if (vExpToCoalesce == null) {
            vExpToCoalesce = new ArrayList<ISearchExecutableExp>(pExecutors.size());
          }
          vExpToCoalesce.add(vExecExp);
        } else if (vExpToCoalesce != null) {
          for (int i = 0; i < vExpToCoalesce.size(); i++) {
            ISearchExecutor vOtherExecutor = vExpToCoalesce.get(i).getExecutor();
            if (vOtherExecutor.isCoalescable(vSearchExecutor, pExp, pMakeContext) || vSearchExecutor.isCoalescable(vOtherExecutor, pExp, pMakeContext)) {
              vExpToCoalesce.add(vExecExp);
              break;
            }
          }
        }
      }
    }
    if (vExpToCoalesce != null) {
      // Coalesced results are combined in an Or, with the primary result as its first member.
      OrExecExp vCoalesceExp = new OrExecExp(getDefaultExecutor());
      ISearchExecutableExp[] vMembers = new ISearchExecutableExp[vExpToCoalesce.size() + 1];
      vMembers[0] = vResult;
      for (int i = 0; i < vExpToCoalesce.size(); i++) {
        vMembers[i + 1] = vExpToCoalesce.get(i);
      }
      vCoalesceExp.init(vMembers);
      vResult = vCoalesceExp;
    } else if (vResult == null) throw new Exception("No executor found for : " + pExp);
    return vResult;
  }

  protected ISearchExecutableExp makeExecLogicalExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, MakeExecutableExpContext pMakeContext) throws Exception {
    ISearchExecutableExp vResult = null;
    // If every leaf under pExp maps to one executor that is optimized for logical expressions,
    // that executor builds the whole subtree; a null result falls back to the generic rebuild
    // below.
    ISearchExecutor vSoleExecutor = pMakeContext.getSoleExecutor(pExp);
    if (vSoleExecutor != null && vSoleExecutor.isOptimizedForLogicalExp()) vResult = vSoleExecutor.makeExecutableExp(pExp, pMakeContext);
    if (vResult == null) {
      // Only exact And, Or and Not classes are rebuilt with the default executor, and their
      // members are built recursively by makeExecExp.
      Class<?> vClassExp = pExp.getClass();
      if (vClassExp == And.class) {
        AndExecExp vExecExp = new AndExecExp(getDefaultExecutor());
        ISearchExecutableExp[] vExecMembers = makeExecExpList(pExp, ((And) pExp).getMembers(), pExecutors, pMakeContext);
        vExecExp.init(vExecMembers);
        vResult = vExecExp;
      } else if (vClassExp == Or.class) {
        OrExecExp vExecExp = new OrExecExp(getDefaultExecutor());
        ISearchExecutableExp[] vExecMembers = makeExecExpList(pExp, ((Or) pExp).getMembers(), pExecutors, pMakeContext);
        vExecExp.init(vExecMembers);
        vResult = vExecExp;
      } else if (vClassExp == Not.class) {
        NotExecExp vExecExp = new NotExecExp(getDefaultExecutor());
        ISearchExp vMember = ((Not) pExp).getSubExp();
        vExecExp.init(makeExecExp(vMember, pExecutors, pMakeContext));
        vResult = vExecExp;
      } else throw new AssertionError("Exp boolenne unknown : " + pExp);
    }
    return vResult;
  }

  protected ISearchExecutableExp[] makeExecExpList(ISearchExp pAndOrExp, List<ISearchExp> pMembers, List<ISearchExecutor> pExecutors, MakeExecutableExpContext pMakeContext)
      throws Exception {
    ISearchExecutableExp[] vExecMembers = new ISearchExecutableExp[pMembers.size()];
    for (int i = 0; i < vExecMembers.length; i++) {
      vExecMembers[i] = makeExecExp(pMembers.get(i), pExecutors, pMakeContext);
    }
    return vExecMembers;
  }

  protected ISearchExecutableExp makeExecExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, MakeExecutableExpContext pMakeContext) throws Exception {
    // Leaves are never rebuilt here; they are read from fMapExpLeaf, which the MakeExecExpLeaf
    // pass must have filled, or the lookup returns null.
    if (isLogicalExp(pExp)) return makeExecLogicalExp(pExp, pExecutors, pMakeContext);
    else return pMakeContext.fMapExpLeaf.get(pExp);
  }

  protected boolean isLogicalExp(ISearchExp pExp) {
    // Exact class comparison, so subclasses of And, Or or Not count as leaves.
    Class<?> vClass = pExp.getClass();
    if (vClass == And.class) return true;
    else if (vClass == Or.class) return true;
    else if (vClass == Not.class) return true;
    return false;
  }

  protected ISearchExecutor getDefaultExecutor() {
    return DefaultExecutor.DEFAULT_IMPL;
  }

  public class MakeExecExpLeaf implements ISearchExp.IExpVisitor {
    protected IdentityHashMap<ISearchExp, ISearchExecutableExp> fMapExpLeaf;
    protected List<ISearchExecutor> fExecutors;
    protected ISearchExecutor.IMakeExecutableExpContext fMakeContext;

    public MakeExecExpLeaf(IdentityHashMap<ISearchExp, ISearchExecutableExp> pMapExpLeaf, List<ISearchExecutor> pExecutors, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
      fMapExpLeaf = pMapExpLeaf;
      fExecutors = pExecutors;
      fMakeContext = pMakeContext;
    }

    @Override
    public boolean visitExp(ISearchExp pExp) throws Exception {
      // Builds an executable for each non-logical node visited; returning true keeps the visit
      // going.
      if (!isLogicalExp(pExp)) fMapExpLeaf.put(pExp, makeExecLeafExp(pExp, fExecutors, fMakeContext));
      return true;
    }
  }

  /**
   * Caps the rows a search returns.
   */
  public class MaxResultsIterator<E> implements Iterator<ISearchResultRow> {
    protected int fCount = 0;
    protected int fMax = 0;
    protected Iterator<ISearchResultRow.ISearchResultRowInternal> fSubIt;

    public MaxResultsIterator(Iterator<ISearchResultRow.ISearchResultRowInternal> pSubIt, int pMax) {
      fSubIt = pSubIt;
      fMax = pMax;
    }

    @Override
    public boolean hasNext() {
      // After fMax calls to next, hasNext returns false and next throws NoSuchElementException,
      // whatever the wrapped iterator still holds.
      if (fCount < fMax) return fSubIt.hasNext();
      else return false;
    }

    @Override
    public ISearchResultRow next() {
      if (fCount < fMax) {
        fCount++;
        return fSubIt.next();
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported.");
    }
  }

  /**
   * Also serves as the visitor that getSoleExecutor uses to check whether all leaves share one
   * executor.
   */
  protected class MakeExecutableExpContext implements ISearchExecutor.IMakeExecutableExpContext, ISearchExp.IExpVisitor {
    protected List<ISearchExecutor> fExecutors;
    protected IdentityHashMap<ISearchExp, ISearchExecutableExp> fMapExpLeaf;
    protected ISearchExecutor fSoleExecutor;

    /** Expressions en cours de compilation, de la plus externe à la plus interne. */
    protected List<ISearchExp> fStackExp = new ArrayList<ISearchExp>();

    public MakeExecutableExpContext(List<ISearchExecutor> pExecutors) {
      fExecutors = pExecutors;
    }

    @Override
    public ISearchRequestCompiled getCompiledRequest() {
      return RequestCompiled.this;
    }

    @Override
    public Iterator<ISearchExp> iterateReducingScope() {
      // Returns a reversed copy, so iteration runs from the innermost expression to the outermost
      // and leaves the stack unchanged.
      List<ISearchExp> vReversed = new ArrayList<ISearchExp>(fStackExp);
      Collections.reverse(vReversed);
      return vReversed.iterator();
    }

    @Override
    public void pushExp(ISearchExp pExp) {
      fStackExp.add(pExp);
    }

    @Override
    public void popExp() {
      // Must pair with an earlier pushExp; on an empty stack ArrayList.remove(-1) throws
      // IndexOutOfBoundsException.
      fStackExp.remove(fStackExp.size() - 1);
    }

    @Override
    public List<ISearchExecutor> getExecutors() {
      return fExecutors;
    }

    /* Return sole executor for pExp */
    protected ISearchExecutor getSoleExecutor(ISearchExp pExp) throws Exception {
      // Reset before each visit; after it, the field holds the executor shared by every leaf, or
      // null if leaves differ or there are none.
      fSoleExecutor = null;
      pExp.acceptExpVisitor(this);
      return fSoleExecutor;
    }

    @Override
    public boolean visitExp(ISearchExp pExp) throws Exception {
      if (isLogicalExp(pExp)) return true;
      // Requires fMapExpLeaf to be set, which compileExp does before calling makeExecLogicalExp.
      ISearchExecutableExp vExecExp = fMapExpLeaf.get(pExp);
      if (fSoleExecutor == null) fSoleExecutor = vExecExp.getExecutor();
      else if (fSoleExecutor != vExecExp.getExecutor()) {
        // The first leaf with a different executor clears the result, and returning false stops
        // the visit.
        fSoleExecutor = null;
        return false;
      }
      return true;
    }
  }

}
