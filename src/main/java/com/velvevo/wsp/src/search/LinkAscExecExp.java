/*
 * Collects the items reached from a start item by following its item cache's pointer chain, then
 * each reached item's chain in turn. init passes the expression to initLink. xAddLinks adds the
 * source of each pointer whose link name passes the filter, then recurses from that source.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;
import java.util.regex.Pattern;

/**
 * ExpExecutable de la recherche des ascendants d'un item
 */
public class LinkAscExecExp extends LinkExecExpBase {

  public LinkAscExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkAscExecExp init(LinkAsc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // The pointer chain is read while holding the monitor of the cache's workspace object.
    synchronized (vItemCache.getWsp()) {
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        // When the link name cannot be filtered, every pointer is followed.
        if (!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext, pPreCompiledPattern)) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          // pIsFromWspImpl chooses a row carrying the source node itself, or a row built from its
          // URI only.
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          // Recursion happens only for rows newly added to the set, so an item reached twice, or
          // through a cycle of references, is expanded once and the walk terminates.
          if (pListResult.add(vResult)) {
            xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext, pPreCompiledPattern);
          }
        }
      }
    }
  }

}
