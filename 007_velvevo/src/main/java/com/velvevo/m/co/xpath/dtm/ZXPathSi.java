package com.velvevo.m.co.xpath.dtm;

import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.Vector;

import javax.xml.transform.TransformerException;

/**
 * Conditional function. It evaluates the first argument and returns the result of the second or
 * the third. Only the chosen branch is executed, so the other branch has no side effects.
 */
public class ZXPathSi extends ZXPath {
	
	/** Expression testée */
	Expression fArgSi = null;

	/** Expression à retourner si La condition est vrai */
	Expression fArgTrue = null;

	/** Expression à retourner si La condition est faux */
	Expression fArgFalse = null;
	
  private static final long serialVersionUID = 1778309518635413978L;

	/**
	 * Tells whether this expression or any of its subexpressions can traverse
	 * outside the current subtree.
	 * 
	 * @return true if traversal outside the context node's subtree can occur.
	 */
	public boolean canTraverseOutsideSubtree() {
		return fArgSi.canTraverseOutsideSubtree() || (fArgTrue != null && fArgTrue.canTraverseOutsideSubtree())
		    || (fArgFalse != null && fArgFalse.canTraverseOutsideSubtree());
	}

	/**
	 * Check that the number of arguments passed to this function is correct.
	 * 
	 * 
	 * @param pArgNum
	 *          The number of arguments that is being passed to the function.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// The condition and the true branch are required, and the false branch is optional.
		if (!(pArgNum >= 2 && pArgNum <= 3))
			throw new WrongNumberArgsException("2 or 3");
	}

	/**
	 * @see Expression#fixupVariables(java.util.Vector, int)
	 */
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		fArgSi.fixupVariables(pVars, pGlobalsSize);
		// There is no null check here because checkNumberArgs requires at least two arguments, so
		// fArgTrue is set.
		fArgTrue.fixupVariables(pVars, pGlobalsSize);
		if (fArgFalse != null) {
			fArgFalse.fixupVariables(pVars, pGlobalsSize);
		}
	}

	/**
	 * Set an argument expression for a function. This method is called by the
	 * XPath compiler.
	 * 
	 * 
	 * @param pArg
	 *          non-null expression that represents the argument.
	 * @param pArgNum
	 *          The argument number index.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum)
			fArgSi = pArg;
		else if (1 == pArgNum)
			fArgTrue = pArg;
		else if (2 == pArgNum)
			fArgFalse = pArg;
		else
			throw new WrongNumberArgsException("2 or 3");
	}

	/**
	 * <span style="font-variant:small-caps">supporte les méthodes préfixé par x :</span>
	 * Évalue la condition et retourne l'expression correspondante
	 * 
	 */
	public XObject xExecute(XPathContext pCtx) throws TransformerException {
		boolean vEval = fArgSi.execute(pCtx).bool();
			if (vEval) {
				return fArgTrue.execute(pCtx);
			} else if (fArgFalse != null) {
				return fArgFalse.execute(pCtx);
			} else {
				// With only two arguments, a false condition yields XOBJECT_NULL rather than false
				// or an empty string.
				return XOBJECT_NULL;
			}
	}

	/**
	 * Cette fonction n'a pas besoin du cherche dans les fils, elle gère en interne si nécessaire.
	 */
	protected boolean wIsUseDefaultDialog() {
		// Returning false keeps the default dialog lookup off. Branch expressions resolve a dialog
		// themselves if they need one.
		return false;
	}
}
