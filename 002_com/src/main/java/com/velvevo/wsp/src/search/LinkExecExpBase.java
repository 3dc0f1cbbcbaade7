/*
 * Provides the shared search for link expressions. initLink copies the start path, exact link name
 * and link name pattern functions from the parsed expression. search then resolves the start path
 * to a workspace node, optionally adds that node, and hands item nodes to the subclass's
 * xAddLinks, which collects linked nodes and filters them through isLinkNameMatch using the same
 * fields. Results go into a set ordered and deduplicated by URI. initLink must run before search,
 * since until then the start path is the empty string constant and the name functions are unset.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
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

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class LinkExecExpBase extends ExecutableExpBase {
  
  protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;
  protected ISearchFunction fLinkName;
  protected ISearchFunction fLinkNamePattern;
  protected Pattern fLinkNameRegExp;

  public LinkExecExpBase(ISearchExecutor pExecutor) {super(pExecutor);}

  /**
   * Keeps the function objects rather than their values; each one is evaluated against the search
   * context inside search.
   */
  protected void initLink(ExpNamedLinkBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fStartPath = pExp.getPath();
    fLinkName = pExp.getLinkName();
    fLinkNamePattern = pExp.getLinkNamePattern();
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Matching is delegated to a PredicateFromSearch built on this expression and context, so it
    // depends on search, which is why isSearchable answers true.
    return new PredicateFromSearch(this, pContext);
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  /**
   * The pattern is built once per search only when the pattern function reports a cost hint of 0,
   * so isLinkNameMatch need not rebuild it for each link; otherwise null is passed down and each
   * check evaluates the pattern itself.
   */
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    //Optimisation de la recherche regexp sur le linkname
    Pattern vPreCompiledPattern = fLinkNamePattern != ConstantFunc.NULL && fLinkNamePattern.getCostFuncHint()==0
      ? ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext))
      : null;
      
    // A TreeSet on the URI comparator keeps one row per URI in URI order, so a node reached twice
    // is reported once and the iterator's order agrees with getNaturalOrder.
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    // Rows carry the node itself when the source server is an IWspSrc, otherwise only its URI; the
    // same flag is passed to xAddLinks so all rows of one search are built the same way.
    boolean vIsFromWspImpl = (vSrcFrom instanceof IWspSrc); 
    IHWorkspace vWsp = (IHWorkspace) vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    // Subclasses return false from isAddStartNode to report only the linked nodes.
    if(isAddStartNode()){
  		ISearchResultRow.ISearchResultRowInternal vResult = vIsFromWspImpl 
  		    ? new ResultRowSrcNode(vStartNode, pContext)
  		    : new ResultRow(vUri, pContext);
  		vListResult.add(vResult);
    }
    // Only items that are not resources are scanned for links; for any other node the result holds
    // at most the start node.
    if (vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      xAddLinks(vListResult, (WspSrcNodeItem) vStartNode, vIsFromWspImpl, pContext, vPreCompiledPattern);
  	}
    return vListResult.iterator();
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;}
  
  protected boolean isAddStartNode() {
    return true;
  }

  protected abstract void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception;  
  
  /**
   * True when either an exact link name or a name pattern was given.
   */
  protected boolean isLinkNameMatchable() {
    return fLinkName != ConstantFunc.NULL || fLinkNamePattern != ConstantFunc.NULL;
  }
  
  /**
   * The exact name wins over the pattern, and with neither set every name matches. matches() needs
   * the whole name to fit, so a pattern ref.* accepts refA but not myref.
   */
  protected boolean isLinkNameMatch(String pLinkName, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiled) throws Exception {
    if(fLinkName != ConstantFunc.NULL) {
      return pLinkName.equals(fLinkName.evaluate(pContext));
    } else if(fLinkNamePattern != ConstantFunc.NULL) {
      Pattern vRegexp = pPreCompiled != null ? pPreCompiled :  ObjectConverter.getPattern(fLinkNamePattern.evaluate(pContext));
      return vRegexp.matcher(pLinkName).matches();
    }
    return true;
  }
}
