/*
 * Lists the direct targets of an item's Ref attributes whose names pass the link-name filter.
 * Unlike LinkAscExecExp, xAddLinks does not recurse, so only one level of links is returned.
 * isAddStartNode is overridden to answer false.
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

import java.util.SortedSet;
import java.util.regex.Pattern;

/**
 * ExpExecutable de la recherche d'enfants d'un item
 */
public class LinkChildrenExecExp extends LinkDescExecExp {

  public LinkChildrenExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkChildrenExecExp init(LinkChildren pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected boolean isAddStartNode() {
    return false;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception {
    // As in the ascendant walk, the attributes are read under the monitor of the cache's workspace
    // object.
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    synchronized (vItemCache.getWsp()) {
      Object[] vAttrs = vItemCache.hGetAttrs();
      // A null attribute array means the item has no attributes, and nothing is added.
      if (vAttrs != null) {
        // Attributs par triplets : type, nom, valeur
        for (int i = 0; i < vAttrs.length; i += 3) {
          String vType = (String) vAttrs[i];
          // The type is read at i, the name checked at i+1, and the reference taken from i+2.
          if ((vType == "Ref") && isLinkNameMatch(vAttrs[i + 1].toString(), pContext, pPreCompiledPattern)) {
            XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
            // Unresolved references, with no pointed item or no source, are skipped without error.
            if (vRef.fPtd != null) {
              WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
              if (vPtdSrc != null) {
                ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                // The set's add discards a row its ordering judges equal, so two Ref attributes
                // reaching the same target give a single row.
                pListResult.add(vResult);
              }
            }
          }
        }
      }
    }
  }
}
