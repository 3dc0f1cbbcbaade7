/*
 * Adds setters to ISearchRequest for the result type, columns, main expression and maximum number
 * of results.
 */
package com.velvevo.src.search;

public interface ISearchRequestEditable extends ISearchRequest {

	void setResultType(ResultType pEntries);

	void addColumn(String pCountName, ISearchFunction pFuncVarName);

	void setMainExpression(ISearchExp pSearchExp);

	void setMaxResults(int pMaxResults);
}
