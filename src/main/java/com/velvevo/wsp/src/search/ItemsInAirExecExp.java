/*
 * Finds or tests the items held in the workspace's air collection. As a search it asks the
 * collection handler of the node at the empty URI to scan the collection named air, and wraps each
 * content in a result row. As a predicate it checks each row's URI with WspSrcUtil.isAirUri. No
 * parameter is read from the expression, so init only returns this.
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
import com.velvevo.wsp.src.search.exp.ItemsInAir;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;

public class ItemsInAirExecExp extends ExecutableExpBase {

  public static class ItemInAirPredicate implements ISearchPredicate {

    /**
     * Value isAirUri must return for a row to pass; false selects items outside air.
     */
    protected boolean fResultAttempted;

    public ItemInAirPredicate(boolean pResultAttempted) {
      super();
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      // Tests only the row URI, hence the lowest cost hint in this package.
      return WspSrcUtil.isAirUri(pEntry.getRowUri()) == fResultAttempted;
    }

    @Override
    public int getCostHint() {
      return 1;
    }
  }

  /**
   * Adapts the collection scan lazily: each call to next converts one scanned content into a row.
   */
  public static class ItemInAirIt extends IteratorWrapperBase<ISearchResultRow.ISearchResultRowInternal> {
    protected ISearchContext.ISearchContextInternal fContext;

    public ItemInAirIt(ISearchContext.ISearchContextInternal pContext, Iterator<ISrcContent> pSubIt) {
      super(pSubIt);
      fContext = pContext;
    }

    @Override
    public ISearchResultRow.ISearchResultRowInternal next() {
      // Assumes every scanned content is an ISrcNode; anything else fails this cast with a
      // ClassCastException.
      return new ResultRowSrcNode((ISrcNode) fSub.next(), fContext);
    }

  }

  public ItemsInAirExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isSearchable() throws Exception {
    return true;
  }

  public ISearchExecutableExp init(ItemsInAir pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new ItemInAirPredicate(matchValue());
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Each missing step, whether no workspace aspect, no collection handler or no scan result,
    // yields an empty iterator instead of an error.
    IHWorkspace vWsp = pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    if (vWsp != null) {
      ISrcNode vRoot = vWsp.findNodeByUri("");
      ISrcCollectionHandler vCollHandler = vRoot.getAspect(ISrcCollectionHandler.TYPE);
      if (vCollHandler != null) {
        Iterator<ISrcContent> vAirItems = vCollHandler.scanCollection("air");
        if (vAirItems != null) {
          return new ItemInAirIt(pContext, vAirItems);
        }
      }
    }
    return CollectionUtil.EMPTY_ITERATOR;
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
  }
}
