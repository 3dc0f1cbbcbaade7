/*
 * Evaluates against a search context; listDataToProvide adds the data names it needs to the given
 * collection.
 */
package com.velvevo.src.search;

import java.util.Collection;

public interface ISearchFunction {

	Object evaluate(ISearchContext.ISearchContextInternal pContext) throws Exception;

	void listDataToProvide(Collection<String> pDataNames) throws Exception;

}
