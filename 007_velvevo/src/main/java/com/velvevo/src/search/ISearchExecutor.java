package com.velvevo.src.search;

import java.util.Iterator;

/**
 * Stateless = fluff
 * Global = connaissance de l'alias resolver...
 * Tods les mouvements de navigation globale sont des executeurs , et les implements des expressions n'ont pas  connatre l'alias resolver
 */
public interface ISearchExecutor {

	/**
	 * Context used while building executable expressions. pushExp and popExp bracket nested
	 * expressions and are paired.
	 */
	public interface IMakeExecutableExpContext {

		ISearchRequestCompiled getCompiledRequest();

		Iterator<ISearchExp> iterateReducingScope();

		void pushExp(ISearchExp pExp);

		void popExp();

	}

	ISearchDataProvider getDataProvider(String pDataName) throws Exception;

	/**
	 * Turns a parsed expression into its executable form using this context.
	 */
	ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pContext) throws Exception;

	/**
	 * L'executeur peut remplacer les data dans la ligne pour l'optimiser (par exemple merger les get?lastmodif et get?lastModifChildren)
	 * 
	 * @param pPreviousExecutor
	 * @param pNextExp
	 * @param pContext
	 * @return
	 * @throws Exception
	 */
	public boolean isCoalescable(ISearchExecutor pPreviousExecutor, ISearchExp pNextExp, IMakeExecutableExpContext pContext) throws Exception;

	/**
	 * Optimisation des expressions boolennes.
	 * @return
	 */
	boolean isOptimizedForBooleanExp();

}
