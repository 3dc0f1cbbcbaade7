/*
 * Holds the state of one search request: the compiled request, the source server, named variable
 * values and an alias resolver. The internal sub-interface adds path-to-URI resolution, push and
 * pop of a current result row, and data lookup by name.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

/**
 * 1 requette par context
 */
public interface ISearchContext {

	ISearchRequestCompiled getRequest();

	ISrcServer getSrcFrom();

	void setVariableValue(String pVariableName, Object pValue);

	Object getVariableValue(String pVariableName);

	ISrcAliasResolver getAliasResolver();

	void setAliasResolver(ISrcAliasResolver pAliasResolver);

	public interface ISearchContextInternal extends ISearchContext {
		String resolvePath2Uri(String expression) throws Exception;

		void pushCurrentRow(ISearchResultRow.ISearchResultRowInternal searchResultRow);

		void popCurrentRow();

		Object getDataInCurrentRow(String pDataName) throws Exception;

	}
}
