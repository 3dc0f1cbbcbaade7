/*
 * Holds the settings for one search run: source server, result limit, start offset, named
 * variables and alias resolver. Each setter returns the context, so calls can be chained. The
 * internal view adds the compiled request, path-to-URI resolution and a current row handled
 * through push and pop.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

public interface ISearchContext{

  ISrcServer getSrcFrom();
  ISearchContext setSrcFrom(ISrcServer pSrcFrom);
  
  int getMaxResults();
  ISearchContext setMaxResults(int pMaxResults);

  int getStartOffset();
  ISearchContext setStartOffset(int pStartOffset);

  Object getVariableValue(String pName);
  ISearchContext setVariableValue(String pName, Object pValue);
  
  ISrcAliasResolver getAliasResolver();
  ISearchContext setAliasResolver(ISrcAliasResolver pAliasResolver);
  
  void copyTo(ISearchContext pTo);
  
  public interface ISearchContextInternal extends ISearchContext{
    ISearchRequestCompiled getRequest();
    String resolvePath2Uri(String pPath) throws Exception;
    void pushCurrentRow(ISearchResultRow.ISearchResultRowInternal pRow);
    void popCurrentRow();
    ISearchResultRow.ISearchResultRowInternal getCurrentRow() throws Exception;
  }
}
