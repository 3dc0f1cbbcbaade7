package com.velvevo.src.search;

/**
 * Un dataProvider fournit une data pour une row, mais peu dtre utilis pour un tas de chose pour optimiser en passant de phase en phase le
 * rsultat calcul. Typiquement les configuration des types de srcs iront dans le provider. Le provider  une phase en entre que si il est
 * prsent dans la partie de l'arbre qui a t analys par la phase. A sa sortie il contient l'aggrgation de toutes ls donnes connues
 * pour la row.
 */
public interface ISearchDataProvider {

	/**
	 * Provides one named data item for the given row. It is declared to throw, so failures reach
	 * the caller.
	 */
	Object getData(String pDataName, ISearchResultRow.ISearchResultRowInternal pRow) throws Exception;

}
