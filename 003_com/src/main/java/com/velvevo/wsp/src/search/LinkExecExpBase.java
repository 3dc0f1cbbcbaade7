/*
 * Shared engine for the link searches: it holds the start path and the three possible link
 * filters, runs a search from the start node, and leaves the walk over links to each subclass's
 * xAddLinks. search resolves the start URI in the workspace, optionally seeds the result with the
 * start node, then hands the sorted set to xAddLinks, which adds rows and consults isLinkNameMatch
 * for each link. match turns that same search into a predicate. initLink must run before search so
 * the filter functions are set.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;
import com.velvevo.src.search.impl.execexp.PredicateNot;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class LinkExecExpBase extends ExecutableExpBase {
  
  /**
   * Evaluated to a string to give the start node's URI; the empty-string default is replaced by
   * initLink.
   */
  protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;
  /**
   * Exact link name to match; like the two filters below, it counts as unset when it is
   * ConstantFunc.NULL.
   */
  protected ISearchFunction fLinkName;
  protected ISearchFunction fLinkNamePattern;
  protected ISearchFunction fLinkTraitFilter;
  protected Pattern fLinkNameRegExp;
  
  public LinkExecExpBase(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  protected void initLink(ExpNamedLinkBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fStartPath = pExp.getPath();
    fLinkName = pExp.getLinkName();
    fLinkNamePattern = pExp.getLinkNamePattern();
    fLinkTraitFilter = pExp.getLinkTraitFilter();
  }
  
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Membership is derived from running this search; matchFalse mode inverts the predicate.
    ISearchPredicate vResult = new PredicateFromSearch(this, pContext);
    if (fMode == ISearchExecutableExp.ExecMode.matchFalse) vResult = new PredicateNot(vResult);
    return vResult;
  }
  
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    IPredicate<String> vPreCompiledFilter = null;
    // A function with cost hint zero is evaluated once here and compiled into one predicate reused
    // for every link, instead of being evaluated per link. The name pattern wins over the trait
    // filter when both qualify; an exact link name is never precompiled.
    if (fLinkNamePattern != ConstantFunc.NULL && fLinkNamePattern.getCostFuncHint() == 0) {
      vPreCompiledFilter = LinkNameFilter.compileRegExp(ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext)));
    } else if (fLinkTraitFilter != ConstantFunc.NULL && fLinkTraitFilter.getCostFuncHint() == 0) {
      vPreCompiledFilter = compileTraitFilter(pContext);
    }
    // Ordering by URI both sorts the output and makes add reject a second row for the same URI,
    // which the subclasses use to stop recursion.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    // Rows hold the node itself when the source is a workspace source, otherwise only its URI.
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    IHWorkspace vWsp = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    // Added before the walk so that a link leading back to the start node is treated as already
    // seen.
    if (isAddStartNode()) {
      ISearchResultRow.ISearchResultRowInternal vResult = vIsFromWspImpl ? new ResultRowSrcNode(vStartNode, pContext) : new ResultRow(vUri, pContext);
      vListResult.add(vResult);
    }
    // Only item nodes are walked; a resource node, another kind of node or a failed lookup leaves
    // at most the start row.
    if (vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      this.xAddLinks(vListResult, (WspSrcNodeItem) vStartNode, vIsFromWspImpl, pContext, vPreCompiledFilter);
    }
    return vListResult.iterator();
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
  }
  
  /**
   * Subclasses that return only direct neighbours override this to return false.
   */
  protected boolean isAddStartNode() {
    return true;
  }
  
  protected abstract void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext,
      IPredicate<String> pPreCompiledFilter) throws Exception;
  
  /**
   * True when at least one of the three filters is set.
   */
  protected boolean isLinkNameMatchable() {
    return fLinkName != ConstantFunc.NULL || fLinkNamePattern != ConstantFunc.NULL || fLinkTraitFilter != ConstantFunc.NULL;
  }
  
  protected boolean isLinkNameMatch(String pLinkName, ISearchContext.ISearchContextInternal pContext, IPredicate<String> pPreCompiledFilter) throws Exception {
    // Checks in fixed priority: precompiled predicate, exact name, full-match pattern, trait
    // filter; with none set every name passes. Example: with both a link name and a zero-cost
    // pattern, only the precompiled pattern is applied and the name is ignored. The later branches
    // re-evaluate their function for every link.
    if (pPreCompiledFilter != null) {
      return pPreCompiledFilter.match(pLinkName);
    } else if (fLinkName != ConstantFunc.NULL) {
      return pLinkName.equals(fLinkName.evaluate(pContext));
    } else if (fLinkNamePattern != ConstantFunc.NULL) {
      Pattern vRegexp = ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
      return vRegexp.matcher(pLinkName).matches();
    } else if (fLinkTraitFilter != ConstantFunc.NULL) {
      return compileTraitFilter(pContext).match(pLinkName);
    }
    return true;
  }
  
  protected IPredicate<String> compileTraitFilter(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // A null result matches every name, a value that is already a predicate is used as is, and
    // anything else is compiled from its string form as a formula.
    Object vTraitFilter = fLinkTraitFilter.evaluate(pContext);
    if (vTraitFilter == null) return (IPredicate<String>) IPredicate.PREDICATE_TRUE;
    if (vTraitFilter instanceof IPredicate) return (IPredicate<String>) vTraitFilter;
    return LinkNameFilter.compileFormula(vTraitFilter.toString());
  }
}
