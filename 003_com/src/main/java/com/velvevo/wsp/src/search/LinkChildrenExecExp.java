/*
 * Lists the items directly referenced by the start item, one level deep, for a link-children
 * search. It reuses the descendant search's setup but replaces its walk: the cache's attribute
 * array is scanned once and each matching reference target becomes a row, with no recursion and
 * without the start item itself.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import eu.velvevo.commons.util.collections.IPredicate;

import java.util.SortedSet;

public class LinkChildrenExecExp extends LinkDescExecExp {
  public LinkChildrenExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkChildrenExecExp init(LinkChildren pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    this.initLink(pExp, pMakeContext);
    return this;
  }

  /**
   * Unlike the descendant search, the start item is not part of the result.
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
      // Parcours les liens descendants directs
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        // The attribute array is read as consecutive triples: a type tag at i, the link name at
        // i+1 and the value at i+2. Only triples tagged Ref hold an XItemCache.XRef.
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String) vAttrs[i];
          if (vType == "Ref") {
            if (isLinkNameMatch(vAttrs[i + 1].toString(), pContext, pPreCompiledFilter)) {// On filtre sur le nom de lien
              XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
              // References with no target, or whose target has no source node, are skipped instead
              // of producing a row.
              if (vRef.fPtd != null) {
                WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
                if (vPtdSrc != null) {
                  ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                  // on collecte l'enfant "vPtdSrc"
                  pListResult.add(vResult);
                }
              }
            }
          }
        }
      }
    }
  }
}
