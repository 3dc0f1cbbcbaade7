package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

/**
 * Mise en place de la fonction de modification d'une Var du Dialogue
 * 
 */
public class ZXPathSetDialogVar extends ZXPath {

	/** Nom de la variable */
	protected Expression fArgKey = null;

	/** Valeur de la variable */
	protected Expression fArgValue = null;

	/** Le dialog à configurer */
	protected Expression fArgDialog = null;

	private static final long serialVersionUID = -439258213592407168L;

	/**
	 * Tells whether this expression or any of its subexpressions can traverse
	 * outside the current subtree.
	 * 
	 * @return true if traversal outside the context node's subtree can occur.
	 */
	public boolean canTraverseOutsideSubtree() {
		// The dialog argument is optional, hence the null guard. Key and value are always present
		// once the argument count has passed.
		return fArgKey.canTraverseOutsideSubtree() || fArgValue.canTraverseOutsideSubtree() || (fArgDialog != null && fArgDialog.canTraverseOutsideSubtree());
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
		// Key and value are required. The optional third argument selects the target dialog.
		if (!(pArgNum >= 2 && pArgNum <= 3))
			throw new WrongNumberArgsException("2 or 3");
	}

	/**
	 * @see Expression#fixupVariables(java.util.Vector, int)
	 */
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		fArgKey.fixupVariables(pVars, pGlobalsSize);
		fArgValue.fixupVariables(pVars, pGlobalsSize);
		if (fArgDialog != null) {
			fArgDialog.fixupVariables(pVars, pGlobalsSize);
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
			fArgKey = pArg;
		else if (1 == pArgNum)
			fArgValue = pArg;
		else if (2 == pArgNum)
			fArgDialog = pArg;
		else
			throw new WrongNumberArgsException("1");
	}

	/**
	 * <span style="font-variant:small-caps"
	 * >supporte les méthodes préfixé par x :</span> Enregistre la nouvelle
	 * valeur de la variable dans le Dialog
	 * 
	 * @throws Exception
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		IHDialog vDialog = null;
		// When a dialog argument is given, only that dialog is used. If it resolves to null, there
		// is no fallback to the context dialog.
		if (fArgDialog != null)
			// Si un dialog spécifié
			vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx)); // On prend celui là
		if (fArgDialog == null) { // Non spécifié dans les paramètres
			vDialog = wGetDialogFromCtx(pCtx); // On regarde dans le ctx
		}
		// A dialog that is not an IWADialog is left untouched, and the call yields XOBJECT_NULL.
		if (vDialog != null && vDialog instanceof IWADialog) { // Si on a un dialog standard
			String vKey = fArgKey.execute(pCtx).str();
			// A null or empty key writes nothing, and the value expression is then never
			// evaluated.
			if (vKey != null && vKey.length() > 0) { // Si on a une clef de var non nulle
				XObject vObj = fArgValue.execute(pCtx); // On prend la valeur
				vDialog.hSetVar(vKey, vObj.object()); // On la stocke
				// The stored value is also returned, so the call can sit inside a larger
				// expression.
				return vObj;
			}
		}
		return XOBJECT_NULL;
	}

}
