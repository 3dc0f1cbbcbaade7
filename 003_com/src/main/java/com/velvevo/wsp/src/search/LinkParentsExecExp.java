/*
 * Lists the items that directly reference the start item, one level up, for a link-parents search.
 * It inherits the ascendant search's setup but replaces its walk with a single pass over the start
 * item's pointer list, adding each source whose link name passes the filter, without recursion and
 * without the start item.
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

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.SortedSet;

public class LinkParentsExecExp extends LinkAscExecExp {
  public LinkParentsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }
  
  public LinkParentsExecExp init(LinkParents pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    this.initLink(pExp, pMakeContext);
    return this;
  }
  
  /**
   * The start node is left out, so only the items referencing it are returned.
   */
  @Override
  protected boolean isAddStartNode() {
    return false;
  }
  
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext,
      IPredicate<String> pPreCompiledFilter) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      // Parcours les liens ascendants directs
      XItemCache.XRef vPointer = vItemCache.getFirstPointer();
      while (vPointer != null) {
        // Each pointer is a reference held by another item: its name is the link name tested and
        // its item's source is the row added. Several pointers from the same item collapse into
        // one row because the result set is keyed by URI.
        if (!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext, pPreCompiledFilter)) {// On filtre sur le nom de lien
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          // on collecte le parent "vPtdSrc"
          pListResult.add(vResult);
        }
        vPointer = vPointer.fNextPointer;
      }
    }
  }
}
