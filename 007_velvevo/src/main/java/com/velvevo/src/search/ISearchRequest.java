package com.velvevo.src.search;

import java.util.List;

public interface ISearchRequest {

	public enum ResultType {
		entries, count
	}

	/**
	 * Sentinel for getMaxResults meaning there is no cap on the result count.
	 */
	public static final int MAXRESULTS_NONE = -1;
	public static String COLUMNNAME_COUNT = "#count";

	ResultType getResultType();

	/**
	 * Liste des noms de colonnes  retourner
	 */
	List<String> getColumnNames();

	/**
	 * La fonction pour retourner une colonne par son index
	 * 
	 * @param pI
	 * @return
	 */
	ISearchFunction getColumnFunction(int pI);

	/**
	 * L'expression racine de recherche. Si null, on importe toutes les rows
	 * 
	 * @return
	 */
	ISearchExp getMainExpression();

	/**
	 * Returns MAXRESULTS_NONE when results are unlimited.
	 */
	int getMaxResults();

}
