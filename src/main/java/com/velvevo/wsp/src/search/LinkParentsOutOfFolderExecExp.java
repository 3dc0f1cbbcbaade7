/*
 * Finds items whose pointers come from outside a folder. search walks the subtree at the start
 * path, descending through spaces but not into items, and scans each item's pointer chain. It
 * keeps the pointers whose item URI SrcFeatureUris.isAncestorOrSameUri does not place at or under
 * the start URI. The start node is also scanned when it is an item and not a resource. Rows are
 * gathered in a URI-ordered set, so an item found from several targets appears once. As with the
 * other link expressions, matching is derived from search through PredicateFromSearch.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.WspSrcNodeSpace;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class LinkParentsOutOfFolderExecExp extends ExecutableExpBase {

  /**
   * Holds the function giving the folder or item URI; init sets it, and it is evaluated on each
   * search.
   */
  protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;
  
  public LinkParentsOutOfFolderExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkParentsOutOfFolderExecExp init(LinkParentsOutOfFolder pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    fStartPath = pExp.getPath();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new PredicateFromSearch(this, pContext);
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }
  
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
    String vUri = fStartPath.evaluate(pContext).toString();
    ISrcServer vSrcFrom = pContext.getSrcFrom();
    boolean vIsFromWspImpl = (vSrcFrom instanceof IWspSrc); 
    IHWorkspace vWsp = vSrcFrom.getAspect(WspSrcNodeItem.WORKSPACE_ASPECT_TYPE);
    ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
    // The walk is driven by hand: nextNode descends into the current node, while
    // nextSiblingOrUncle skips its children.
    SrcIteratorNode<?> vItNode = new SrcIteratorNode(vStartNode);
    ISrcNode vCurrentNode = vItNode.nextNode();
    // walk spaces deeply, items are not descended into
    while (vCurrentNode != null) {
      // Classes are compared exactly, so a subclass of WspSrcNodeSpace or WspSrcNodeItem takes the
      // last branch and its subtree is skipped.
      if (vCurrentNode.getClass() == WspSrcNodeSpace.class) {
        vCurrentNode = vItNode.nextNode();
      }
      else if (vCurrentNode.getClass() == WspSrcNodeItem.class) {
        // The folder URI is passed so xAddLinks can drop pointers from items inside the folder.
        xAddLinks(vListResult, (WspSrcNodeItem)vCurrentNode, vIsFromWspImpl, pContext, vUri);
        vCurrentNode = vItNode.nextSiblingOrUncle();
      }
      else {
        vCurrentNode = vItNode.nextSiblingOrUncle();
      }
    }
    // Covers a start path that names an item itself; any row this repeats from the walk is dropped
    // by the set, which compares URIs.
    if (vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes)) {
      xAddLinks(vListResult, (WspSrcNodeItem)vStartNode, vIsFromWspImpl, pContext, vUri);
    }
    return vListResult.iterator();
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;}
  
  /**
   * Unlike the named link expressions there is no link name filter; the only test is where the
   * pointer's item lives.
   */
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, String pUriFolder) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        // Example: with a folder URI of /a, a pointer whose item URI is /b/x is kept and its
        // source added, while /a/x is dropped when isAncestorOrSameUri places it under /a.
        if (!SrcFeatureUris.isAncestorOrSameUri(pUriFolder, vPointer.fItem.getUri())) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl 
              ? new ResultRowSrcNode(vPtdSrc, pContext)
              : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          pListResult.add(vResult);
        }
      }
    }
  }
}
