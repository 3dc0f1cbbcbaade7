/*
 * Finds and filters external items of a workspace. As a searchable expression, search() lists the
 * "ext" collection under the workspace root reached from the context's source and wraps each entry
 * as a result row. As a filter, the predicate compares whether a row's URI is external with the
 * expected result.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.ItemExternals;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;

public class ItemExternalsExecExp extends ExecutableExpBase {

  public ItemExternalsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemExternals pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new ItemExternalsPredicate(matchValue());
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Each missing step (no workspace aspect, no collection handler or a null scan) leads to the
    // empty iterator below.
    IHWorkspace vWsp = pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    if (vWsp != null) {
      // The empty URI selects the workspace root, which owns the collection handler.
      ISrcNode vRoot = vWsp.findNodeByUri("");
      ISrcCollectionHandler vCollHandler = vRoot.getAspect(ISrcCollectionHandler.TYPE);
      if (vCollHandler != null) {
        Iterator<ISrcContent> vExtItems = vCollHandler.scanCollection("ext");
        if (vExtItems != null) {
          return new ItemExternalsIt(pContext, vExtItems);
        }
      }
    }
    return CollectionUtil.EMPTY_ITERATOR;
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    // Rows come out ordered by URI.
    return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
  }

  public static class ItemExternalsIt extends IteratorWrapperBase<ISearchResultRow.ISearchResultRowInternal> {
    protected ISearchContext.ISearchContextInternal fContext;

    public ItemExternalsIt(ISearchContext.ISearchContextInternal pContext, Iterator<ISrcContent> pSubIt) {
      super(pSubIt);
      fContext = pContext;
    }

    @Override
    public ISearchResultRow.ISearchResultRowInternal next() {
      // Each scanned content is cast to ISrcNode, so the collection must yield nodes; another type
      // throws ClassCastException here.
      return new ResultRowSrcNode((ISrcNode) fSub.next(), fContext);
    }
  }

  public static class ItemExternalsPredicate implements ISearchPredicate {
    protected boolean fResultAttempted; // Le résultat attendu pour un item externe

    public ItemExternalsPredicate(boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      // Under negation (false) the row passes only when its URI is not external.
      return WspSrcUtil.isExternalUri(pEntry.getRowUri()) == fResultAttempted;
    }

    @Override
    public int getCostHint() {
      // Lowest cost hint in these files, since it inspects only the row URI.
      return 1;
    }
  }
}
