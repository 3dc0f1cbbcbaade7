/*
 * Collects every item reachable from the start item by following references forward, recursively,
 * for a descendant link search. For each item it scans the cached attribute triples, keeps
 * references whose link name passes the filter, adds the target as a row and then descends into
 * it. The walk holds the workspace lock and relies on the sorted result set to stop at items
 * already seen.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.SortedSet;

public class LinkDescExecExp extends LinkExecExpBase {
  public LinkDescExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkDescExecExp init(LinkDesc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    this.initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext,
      IPredicate<String> pPreCompiledFilter) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      // Parcours les liens descendants
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        // Steps by three because attributes are stored as triples of type tag, name and value; a
        // Ref triple's value is an XItemCache.XRef.
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String) vAttrs[i];
          if (vType == "Ref") {
            if (isLinkNameMatch(vAttrs[i + 1].toString(), pContext, pPreCompiledFilter)) {// On filtre sur le nom de lien
              XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
              if (vRef.fPtd != null) {
                WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
                if (vPtdSrc != null) {
                  // Rows are unique by URI, so a failed add means the target was already
                  // collected, possibly as the start node. Recursion happens only after a
                  // successful add, which bounds the walk by the number of distinct items reached.
                  ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                  // on collecte les enfants de l'objet "vPtdSrc"
                  if (pListResult.add(vResult)) {
                    // Seulement s'il n'existe pas déjà dans la liste : pas de boucle sur les liens descendants
                    xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext, pPreCompiledFilter);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
