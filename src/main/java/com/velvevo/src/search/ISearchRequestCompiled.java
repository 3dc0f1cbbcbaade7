/*
 * A compiled search request: newContext creates a context, executeSearch runs the request against
 * a context or a source server to yield rows, and executeMatch tests a single row.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;

import java.util.Iterator;

public interface ISearchRequestCompiled extends ISearchRequest {

	ISearchContext newContext() throws Exception;

	Iterator<ISearchResultRow> executeSearch(ISearchContext pOneshotContext) throws Exception;

	Iterator<ISearchResultRow> executeSearch(final ISrcServer pObjSrcServer) throws Exception;
	
	boolean executeMatch(final ISearchResultRow pObjSearchResultRow, ISearchContext pContext) throws Exception;
	
	public interface ISearchRequestCompiledInternal extends ISearchRequestCompiled{
		String[] getDataKeys();
	}

}
