package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;

/**
 * pPosition is both input and output. On return it holds where parsing stopped, so a caller can
 * continue reading the rest of the expression.
 */
public interface IPredicateFactory<E> {

	/**
	 * @param pExpression l'expression à traduire en prédicat
	 * @param pPosition indique la position courante de lecture dans l'expression, au début de l'appel. En retour, la position jusqu'à
	 *          laquelle on a lu l'expression.
	 * @param pOptions options de compilations éventuelles décrites dans chaque classe implémentant l'interface.
	 * @return IPredicate
	 */
	IPredicate<E> compilePredicate(CharSequence pExpression, MutableInt pPosition, int pOptions);
	
}
