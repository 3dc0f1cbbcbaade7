package com.velvevo.m.co.xpath.dtm;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Returns the first argument whose result converts to true. Arguments are evaluated in order, and
 * evaluation stops at the first match.
 */
public class ZXPathReturnFisrt extends ZXPath {

	/** Les expressions à exécuter */
	protected List fListParam = new ArrayList(3);

	/**
	 * Tells whether this expression or any of its subexpressions can traverse
	 * outside the current subtree.
	 * 
	 * @return true if traversal outside the context node's subtree can occur.
	 */
	public boolean canTraverseOutsideSubtree() {
		for (int i = 0; i < fListParam.size(); i++) {
			if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check that the number of arguments passed to this function is correct.
	 * 
	 * 
	 * @param pArgNum
	 *            The number of arguments that is being passed to the function.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Any count from one upward is accepted, with no upper bound.
		if (pArgNum == 0) {
			throw new WrongNumberArgsException("1 or more");
		}
	}

	/**
	 * @see Expression#fixupVariables(java.util.Vector, int)
	 */
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		for (int i = 0; i < fListParam.size(); i++) {
			((Expression) fListParam.get(i)).fixupVariables(pVars, pGlobalsSize);
		}
	}

	/**
	 * Set an argument expression for a function. This method is called by the
	 * XPath compiler.
	 * 
	 * 
	 * @param pArg
	 *            non-null expression that represents the argument.
	 * @param pArgNum
	 *            The argument number index.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		// The index is ignored and arguments are appended in call order. They must be set in
		// argument order, or the first-match priority changes.
		fListParam.add(pArg);
	}

	/**
	 * <span style="font-variant:small-caps"
	 * >supporte les méthodes préfixé par x :</span> Retourne le premier objet non nul/non SI et donc toutes les
	 * suivantes ne seront pas évaluées.
	 * 
	 * @throws Exception
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		if (fListParam != null) {
			for (int i = 0; i < fListParam.size(); i++) { // Pour chaque param
				XObject vResult = ((Expression) fListParam.get(i)).execute(pCtx);
				// A result that converts to false, such as 0, an empty string or an empty
				// node-set, is skipped like null.
				if ((vResult != null) && vResult.bool()) {
					return vResult;
				}
			}
		}
		// When no argument converts to true, Java null is returned rather than XOBJECT_NULL.
		return null;
	}

}
