/*
 * A request ready to run. It is executed either with a context obtained from newContext or
 * directly against a source server. The internal view also exposes the data keys.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;

import java.util.Iterator;

public interface ISearchRequestCompiled extends ISearchRequest{
 
  ISearchContext newContext() throws Exception;
  Iterator<ISearchResultRow> execute(ISearchContext pContext) throws Exception;
  Iterator<ISearchResultRow> execute(ISrcServer pSrcServer) throws Exception;

  public interface ISearchRequestCompiledInternal extends ISearchRequestCompiled{
    
    String[] getDataKeys();
    
  }
}
