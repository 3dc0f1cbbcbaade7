package eu.velvevo.wsp.module.search;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.wsp.src.search.ItemPropsExecExp;

import eu.velvevo.wsp.item.IItem;

/**
 * Module d'un type d'item qui évalue les critères de recherche sur les propriétés de ses items.
 */
public interface IModuleSearchProps extends IHModule {

  /**
   * @return true si pItem (la ligne pRow d'une recherche) satisfait pClause.
   */
  public boolean match(IItem pItem, ItemPropsExecExp.Clause pClause, ISearchResultRow.ISearchResultRowInternal pRow) throws Exception;
}
