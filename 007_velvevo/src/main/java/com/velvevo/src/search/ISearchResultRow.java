package com.velvevo.src.search;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.util.Comparator;

/**
 * Key data "scenari/uri" = uri CanonicalSrcPath
 */
public interface ISearchResultRow {

	String getRowUri();

	ISrcContent getSrcContent() throws Exception;

	ISrcNode getSrcNode() throws Exception;

	ISearchContext getContext();

	Object getColumnValue(String pColumn) throws Exception;

	Object getColumnValue(int pColumn) throws Exception;

	/** Compare les uris, BEWARE si une des 2 uri est null, lève une NullPointerException */
	public static Comparator<ISearchResultRowInternal> COMPARATOR_URI = new Comparator<ISearchResultRowInternal>() {
		@Override
		public int compare(ISearchResultRowInternal pO1, ISearchResultRowInternal pO2) {
			// The identity check returns 0 before any uri is read, so a row always equals itself.
			if (pO1 == pO2) {
				return 0;
			}
			// Plain String order, which is case-sensitive: "B" sorts before "a".
			return pO1.getRowUri().compareTo(pO2.getRowUri());
		}
	};

	interface ISearchResultRowInternal extends ISearchResultRow {

		/**
		 * Data keys are looked up by these strings, so their values must stay stable.
		 */
		final String DATAKEY_URI = "src_uri";
		final String DATAKEY_LASTMODIF = "src_lastModif";
		final String DATAKEY_LASTMODIFWITHCHILDREN = "src_lastModifWithChildren";
		final String DATAKEY_CONTENTSIZE = "src_contentSize";
		final String DATAKEY_CONTENTTYPE = "src_contentType";
		final String DATAKEY_CONTENTSTATUS = "src_contentStatus";

		/**
		 * Retourne la données. Si pDataName est null ou empty, utilise le contentUri
		 * 
		 * @param pDataName
		 * @return
		 * @throws Exception
		 */
		Object getData(String pDataName) throws Exception;

		/**
		 * Si pDataName est null ou empty, utilise le contentUri
		 * 
		 * @param pDataName
		 * @param pConvertedValue
		 * @throws Exception
		 */
		void setData(String pDataName, Object pConvertedValue) throws Exception;

		/**
		 * Affecte la donnée par son index.
		 * 
		 * @param pDataIndex
		 * @param pConvertedValue
		 * @throws Exception
		 */
		void setData(int pDataIndex, Object pConvertedValue) throws Exception;
	}

}
