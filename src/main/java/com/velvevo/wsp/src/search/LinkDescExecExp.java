/*
 * Collects the nodes reached by following an item's reference attributes, then those of each item
 * found, transitively. Each reference whose name passes isLinkNameMatch yields a row for its
 * target source, and the walk recurses from that target.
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

import java.util.SortedSet;
import java.util.regex.Pattern;

public class LinkDescExecExp extends LinkExecExpBase {

  public LinkDescExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkDescExecExp init(LinkDesc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    initLink(pExp, pMakeContext);
    return this;
  }
  
  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext, Pattern pPreCompiledPattern) throws Exception {
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // The attribute array is read while holding the lock on the cache's workspace object, the same
    // object the other link expressions lock before reading their pointer chains.
    synchronized (vItemCache.getWsp()) {
      // attributes are stored as triplets: type, name, value
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        // The loop steps by three to move from one type, name, value triplet to the next; only Ref
        // entries are considered, and their name slot is tested against the link name filter.
        for (int i = 0; i < vAttrs.length; i+=3) {
          String vType = (String)vAttrs[i];
          if(vType == "Ref" && isLinkNameMatch(vAttrs[i + 1].toString(), pContext, pPreCompiledPattern)) {
            XItemCache.XRef vRef = (XItemCache.XRef)vAttrs[i+2];
            if(vRef.fPtd != null) {
              WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
              if(vPtdSrc != null) {
                ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl 
                    ? new ResultRowSrcNode(vPtdSrc, pContext)
                    : new ResultRow(vPtdSrc.getSrcUri(), pContext);
                // add returns false when a row with the same URI is already present, so the walk
                // recurses only into new targets. With the start node A added by the base search,
                // A referencing B and B referencing A stops after B.
                if (pListResult.add(vResult)) {
                  xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext, pPreCompiledPattern);
                }
              }
            }
          }
        }
      }
    }
  }
}
