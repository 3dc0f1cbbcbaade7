/*
 * Tests whether a workspace item is orphaned, meaning its item cache has no first pointer
 * referencing it. match returns a predicate bound to the expected result. Rows whose source is not
 * exactly a WspSrcNodeItem are treated as not orphaned, so they yield the opposite of that result.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.wsp.src.search.exp.ItemOrphan;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Prédicat définissant un item orphelin : aucun pointeur ne le référence.
 */
public class ItemOrphanExecExp extends ExecutableExpBase {

  public class ItemOrphanPredicate implements ISearchPredicate{
    protected boolean fResultAttempted;
    public ItemOrphanPredicate(boolean pResultAttempted){
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry){
      try{
        IWspSrc vSrcNode = pEntry.getSrcNode().getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
        // Exact class comparison, so subclasses of WspSrcNodeItem are excluded as well.
        if(vSrcNode.getClass() != WspSrcNodeItem.class) // On ne s'intéresse qu'aux WspSrcNodeItem
          return !fResultAttempted;
        XItemCache vItemCache = ((WspSrcNodeItem) vSrcNode).xGetItemCacheData().getItemCache();
        // Holds the monitor of the cache's workspace while reading the first pointer.
        synchronized(vItemCache.getWsp()){
          return (vItemCache.getFirstPointer() == null) == fResultAttempted;
        }
      }catch (Exception e){
        // Unlike the full-text and XPath predicates, a failure here is wrapped and rethrown
        // instead of rejecting the row.
        throw new TunneledException(e);
      }
    }

    @Override
    public int getCostHint(){
      return 2; // Indication moyen : le contrôle d'un SrcNodeItem est relativement rapide.
    }
  };

  public ItemOrphanExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemOrphan pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception{
    return new ItemOrphanPredicate(matchValue());
  }
}
