package com.velvevo.src.search;

import java.util.Iterator;
import java.util.List;

public interface ISearchRequestCompiled extends ISearchRequest {

	ISearchContext newContext() throws Exception;

	/**
	 * Exécute la requette et retourne un itérateur sur le contenu. l'itérateur est thread safe. Si les rows sont des références de SrcContent,
	 * elles sont propagées dans l'itérateur. Ce qui nécessite donc de lock les rows, donc de bien unlock.
	 * 
	 * @return
	 * @throws Exception
	 */
	Iterator<ISearchResultRow> execute(ISearchContext pContext) throws Exception;

	/**
	 * Key data are addressed by index. getIndexForKeyData maps a name to the index that
	 * getDataProvider takes.
	 */
	public interface ISearchRequestCompiledInternal extends ISearchRequestCompiled {

		List<String> getKeyDatas();

		int getIndexForKeyData(String pDataName);

		ISearchDataProvider getDataProvider(int pDataIndex);
	}

}
