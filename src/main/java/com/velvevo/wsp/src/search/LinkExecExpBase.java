/*
 * Follows named links out of one workspace node as a search expression. search evaluates the start
 * path, resolves the node through the workspace aspect of the source server and may add a row for
 * it. It then passes the node to the subclass's xAddLinks, which fills a set sorted by URI. Link
 * filtering is shared through isLinkNameMatch, and match reuses search as a predicate, negated in
 * matchFalse mode.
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

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class LinkExecExpBase extends ExecutableExpBase {
  /** 
   * Le path du noeud de départ.
   */
  protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;
  /** 
   * Le nom de la relation : Doit être un nom de lien valide. 
   * Si = null → alors tous les liens seront "suivis".
   */
  protected ISearchFunction fLinkName;
  /** 
   * Le nom de la relation : Doit être une regexp qui doit matcher entièrement le nom du lien 
   * Si = null → alors tous les liens seront "suivis".
   */
  protected ISearchFunction fLinkNamePattern;
  /** 
   * La regexp correspondante au {@link #fLinkNamePattern}.
   */
  protected Pattern fLinkNameRegExp;

  public LinkExecExpBase(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  @SuppressWarnings("hiding")
  protected void initLink(ExpNamedLinkBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    // Copies the path, name and pattern functions from the parsed expression; until this runs,
    // fStartPath is the empty-string constant.
    fStartPath = pExp.getPath();
    fLinkName = pExp.getLinkName();
    fLinkNamePattern = pExp.getLinkNamePattern();
  }
  
  @Override
  public ISearchPredicate match(final ISearchContext.ISearchContextInternal pContext ) throws Exception {
    ISearchPredicate vResult = new PredicateFromSearch(this, pContext);
    if(fMode == ISearchExecutableExp.ExecMode.matchFalse) 
      vResult = new PredicateNot(vResult);
    return vResult;
  }
  
  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // A pattern whose function reports a cost hint of zero is evaluated and compiled once here and
    // reused for every link; otherwise it stays null and isLinkNameMatch compiles the pattern on
    // each call.
    Pattern vPreCompiledPattern = 
      (fLinkNamePattern != ConstantFunc.NULL && fLinkNamePattern.getCostFuncHint() == 0) ? 
          ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext))
        : null;
    
    // Sorting on URI means a node reached twice, such as the start node and a link back to it,
    // yields one row, and the iterator comes out in the order getNaturalOrder announces.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW_ONURI);

    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
    IHWorkspace vWsp = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    if(isAddStartNode()) {
      // A workspace-backed source gets rows wrapping the node; any other source gets rows built
      // from the URI string alone.
      ISearchResultRow.ISearchResultRowInternal vResult = vIsFromWspImpl ? new ResultRowSrcNode(vStartNode, pContext) : new ResultRow(vUri, pContext);
      vListResult.add(vResult);
    }
    // Links are followed only from item nodes that are not resources; for any other node, or when
    // none is found, the result holds at most the start row.
    if(vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      xAddLinks(vListResult, (WspSrcNodeItem)vStartNode, vIsFromWspImpl, pContext, vPreCompiledPattern);
    }
    return vListResult.iterator();
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
  }
  
  /**
   * Subclasses return false to keep the start node out of the results.
   */
  protected boolean isAddStartNode() {
    return true;
  }

  protected abstract void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStartNode, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception;

  protected boolean isLinkNameMatchable() {
    return (fLinkName != ConstantFunc.NULL || fLinkNamePattern != ConstantFunc.NULL);
  }
  
  protected boolean isLinkNameMatch(String pLinkName, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiled) throws Exception {
    // An exact name takes precedence, the pattern is consulted only when no name is set, and with
    // neither every link passes.
    if(fLinkName != ConstantFunc.NULL) {
      return pLinkName.equals(fLinkName.evaluate(pContext));
    } else if(fLinkNamePattern != ConstantFunc.NULL) {
      // matches() requires the whole name to fit: the pattern ref.* accepts refTo but not myRef.
      Pattern vRegexp = (pPreCompiled != null) ? pPreCompiled : ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
      return vRegexp.matcher(pLinkName).matches();
    } else {
      return true;
    }
  }

}
