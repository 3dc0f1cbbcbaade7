package com.velvevo.src.search;

import java.util.List;

/**
 * Turns search expressions into executable parts. By default an executor never merges with another
 * one and gets no special treatment inside And or Or.
 */
public interface ISearchExecutor {
	/**
	 * 
	 * A partir de l'expression pExp, construit un objet ISearchExecutableExp qui sera order dans la recherche compiler dans la liste d'exécutables
	 * 
	 * @param pExp
	 * @param pMakeContext
	 */
	ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext);
	
	/**
	 * 
	 * Permet de déterminer si pOtherExecutor et la expression pExp peuvent être fusionné.
	 * 
	 * @param pOtherExecutor
	 * @param pExp
	 * @param pMakeContext
	 */
	default boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext){
		return false;
	}

	/**
	 * 
	 * Permet de déterminer si le ISearchExecutor peut être traité différemment lors de la compilation dans le cas ou il est dans une expression
	 * logique And ou Or
	 */
	default boolean isOptimizedForLogicalExp(){
		return false;
	}

	interface IMakeExecutableExpContext{
		List<ISearchExecutor> getExecutors();
	}
}
