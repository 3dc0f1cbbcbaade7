/*
 * Lists the items on the start item's pointer chain, filtered by link name, without recursing. It
 * answers false to isAddStartNode, and its xAddLinks adds one row per matching pointer, with
 * duplicates dropped by the URI-ordered result set.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;
import java.util.regex.Pattern;

public class LinkParentsExecExp extends LinkAscExecExp {

  public LinkParentsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkParentsExecExp init(LinkParents pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }
  
  /**
   * Leaves the start node out so only the linked items are listed.
   */
  @Override
  protected boolean isAddStartNode() {
    return false;
  }
  
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      // The chain runs from getFirstPointer through fNextPointer until null; each pointer's fItem
      // source gives the row.
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        // With no name filter set the name test is skipped; otherwise the pointer's reference name
        // is checked, using the precompiled pattern when search supplied one.
        if(!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext, pPreCompiledPattern)) {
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
