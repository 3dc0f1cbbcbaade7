/*
 * Lists the external items currently in use in a file-system workspace, and tests whether a row's
 * URI is external. search reaches the workspace's external items manager and turns each source
 * into a result row lazily through ItemExternalsIt, with URI order declared as the natural order.
 * match returns a cheap predicate that looks only at the URI, and init keeps nothing from its
 * expression.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.ExternalItemsMgr;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.ItemExternals;

import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Génère la liste des items externes en cours d'utilisation.<br/>
 * Possibilité d'appliquer des prédicats aux items externes.
 */
public class ItemExternalsExecExp extends ExecutableExpBase {

  public class ItemExternalsPredicate implements ISearchPredicate{
    protected boolean fResultAttempted;
    public ItemExternalsPredicate(boolean pResultAttempted){
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry){
      // A row matches when its URI's external status equals fResultAttempted, so false selects the
      // rows that are not external.
      return (WspSrcUtil.isExternalUri(pEntry.getRowUri()) == fResultAttempted);
    }

    @Override
    public int getCostHint(){
      return 1; // Indication faible : ce prédicat se vérifie en basant sur l'uri.
    }
  };
  /**
   * Converts sources to rows one at a time as the consumer advances, instead of building a list
   * first.
   */
  static public class ItemExternalsIt extends IteratorBufferedNextBase<ISearchResultRow.ISearchResultRowInternal>{
    protected Iterator<IWspSrc> fSubIt;
    protected ISearchContext.ISearchContextInternal fContext;

    public ItemExternalsIt(ISearchContext.ISearchContextInternal pContext, Iterator<IWspSrc> pSubIt) {
      fContext = pContext;
      fSubIt = pSubIt;
    }

    @Override
    public boolean hasNext(){
      // A buffered row is kept until it is consumed, so repeated hasNext calls pull no further
      // sources.
      if(fNext != null) return true;
      if(fSubIt.hasNext()){
        // Each row binds its source to the search context the iterator was created with.
        fNext = new ResultRowSrcNode(fSubIt.next(), fContext);
        return true;
      }
      return false;
    }
  }

  public ItemExternalsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @Override
  public boolean isSearchable() throws Exception{
    // Returning true lets this expression produce rows through search, not only test them.
    return true;
  }

  public ISearchExecutableExp init(ItemExternals pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception{
    return new ItemExternalsPredicate(matchValue());
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception{
    IHWorkspace vWsp = pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    // Only HWorkspaceFs exposes an external items manager; other workspace kinds, a missing
    // manager or a null iterator fall through to the empty iterator.
    if(vWsp != null && vWsp instanceof HWorkspaceFs){
      ExternalItemsMgr vExtItemMgr = ((HWorkspaceFs) vWsp).getExternalItemsMgr();
      if(vExtItemMgr != null){
        Iterator<IWspSrc> vExtItems = vExtItemMgr.getExternalsItemsInUse();
        if(vExtItems != null)
          return new ItemExternalsIt (pContext, vExtItems);
      }
    }
    // rien trouvé : soit pas le bon type de workspace, soit pas d'items externes.
    return Collections.EMPTY_LIST.iterator();
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(){
    // Declares URI order as the natural order of the rows from search.
    return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
  }

}
