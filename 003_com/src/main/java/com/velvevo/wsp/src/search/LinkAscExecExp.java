/*
 * Collects, for a link search, every item that reaches the start item through chains of
 * references, walking backward along the pointer list of each item's cache. Each item found is
 * added to the shared result set and then walked in turn, so the search climbs until no new item
 * appears. The walk runs while holding the workspace lock.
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

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.SortedSet;

public class LinkAscExecExp extends LinkExecExpBase {
  public LinkAscExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkAscExecExp init(LinkAsc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    this.initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext,
      IPredicate<String> pPreCompiledFilter) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // Locks on the workspace object so the pointer walk is serialized with any other code that
    // synchronizes on the same object.
    synchronized (vItemCache.getWsp()) {
      // Parcours les liens ascendants
      XItemCache.XRef vPointer = vItemCache.getFirstPointer();
      while (vPointer != null) {
        // With no name, pattern or trait filter set, every pointer passes and no per-pointer
        // evaluation happens.
        if (!isLinkNameMatchable() || isLinkNameMatch(vPointer.getRefName(), pContext, pPreCompiledFilter)) {// On filtre sur le nom de lien
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          // The set compares rows by URI, so add returns false for an item already collected,
          // including the start node the base class adds first. Recursing only after a successful
          // add keeps a cycle of references from looping forever.
          ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
          // on collecte les parents de l'objet "vPtdSrc"
          if (pListResult.add(vResult)) {
            // Seulement s'il n'existe pas déjà dans la liste : pas de boucle sur les liens ascendants
            xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext, pPreCompiledFilter);
          }
        }
        vPointer = vPointer.fNextPointer;
      }
    }
  }
}
