/*
 * One result line of a search, identified by a URI. It gives access to its content, node and act,
 * and to column values by name or index. The internal view narrows the context type and also
 * collects fields. Two shared comparators order rows or nodes by URI.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.fields.IFieldsCollector;

import java.util.Comparator;

/**
 * Ligne de résultat d'une {@link ISearchRequest}.
 *
 */
public interface ISearchResultRow{
  
  /**
   * Uses String.compareTo on getRowUri, so the order is lexical: "a/b" sorts before "a/c". The
   * same instance returns 0 without reading the URI.
   */
  public static final Comparator<ISearchResultRowInternal> COMPARATOR_RESULTROW_ONURI= new Comparator<ISearchResultRowInternal>(){
    public int compare(ISearchResultRowInternal pO1, ISearchResultRowInternal pO2){
      if (pO1 == pO2) return 0;
      return pO1.getRowUri().compareTo(pO2.getRowUri());
    }
  };
  /**
   * Orders nodes on their URI; usable for any node type (Comparator of ISrcNode).
   */
  public static final Comparator<ISrcNode> COMPARATOR_SRCNODE_ONURI= new Comparator<ISrcNode>(){
    public int compare(ISrcNode pO1, ISrcNode pO2){
      if (pO1 == pO2) return 0;
      return pO1.getSrcUri().compareTo(pO2.getSrcUri());
    }
  };
  
  String getRowUri();
  
  ISrcContent getSrcContent() throws Exception;
  ISrcNode getSrcNode() throws Exception;
  
  IAct getAct() throws Exception;
  
  ISearchContext getContext();
  Object getColumnValue(String pColumnName) throws Exception;
  Object getColumnValue(int pColumnIndex) throws Exception;
  
  
  public interface ISearchResultRowInternal extends ISearchResultRow, IFieldsCollector{
    ISearchContext.ISearchContextInternal getContext();
  }
  
}
