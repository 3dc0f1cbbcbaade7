package com.velvevo.src.search;

import java.util.Iterator;

/**
 * Contient des infos sur cette expression et les resultats intermdiaires
 */
public interface ISearchExecutableExp {
	/**
	 * Compiled phase. match keeps rows, matchFalse rejects them, search produces new rows, and
	 * complementarySearch only adds data to rows found elsewhere.
	 */
	enum ExecMode {
		match, matchFalse, search, complementarySearch
	}

	ISearchExecutor getExecutor();

	/**
	 * Vrai si l'expression passe dans la phase de match
	 * 
	 * @return vrai si l'expression peut matcher des rows, non si l'expression  une expression boolen ou elle n'a pas de data
	 * @throws Exception
	 */
	boolean isMatchable() throws Exception;

	/**
	 * Vrai si l'expression passe dans la phase de match en version false (infirmation). !matchable? (si expression boolenne)
	 * 
	 * @return vrai si l'expression ne peut pas matcher de row, non si isMatchable()
	 * @throws Exception
	 */
	boolean isMatchableFalse() throws Exception;

	/**
	 * Vrai si l'expression passe dans la phase de search (recherche de nouvelles row)
	 * 
	 * @return vrai si l'expression peut provoquer des rsultats (recherche de nouvelles rows). Si l'expression est une expression boolenne
	 *         ou en complment d'expression boolenne, elle ne peut pas rechercher de nouvelles initiales, juste complter les infos sur la
	 *         row
	 * @throws Exception
	 */
	boolean isSearchable() throws Exception;

	/**
	 * Vrai si l'expression passe dans la phase de complementary search (recherche de donnes pour les row complter).
	 * 
	 * @return vrai si l'expression peut apporter des donnes aux rows qui n'ont pas t remont par un executeur avant (search/contraintes)
	 * @throws Exception
	 */
	boolean isComplementarySearchable() throws Exception;

	boolean provideData(String pDataName);

	void compile(ExecMode pExecMode) throws Exception;

	ExecMode getMode();

	/**
	 * match filters an incoming row iterator. search starts from the context alone and yields its
	 * own rows.
	 */
	Iterator<ISearchResultRow.ISearchResultRowInternal> match(Iterator<ISearchResultRow.ISearchResultRowInternal> pItInput, ISearchContext.ISearchContextInternal pContext) throws Exception;

	Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception;

}
