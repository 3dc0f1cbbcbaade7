package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

/**
 * Mise en place de la fonction qui retourne le code du type d'un agent
 * 
 */
public class ZXPathTypeAgent extends ZXPath {

	/** L'agent à exécuter */
	protected Expression fArgAgent = null;
  private static final long serialVersionUID = -8952958235447237827L;
  
	/**
	 * @see com.velvevo.xsldtm.xpath.Expression#canTraverseOutsideSubtree()
	 */
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree() ;
	}
	
	/**
	 * @see com.velvevo.xsldtm.xpath.functions.Function#checkNumberArgs(int)
	 */
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException
	{
		if (argNum != 1)
			throw new WrongNumberArgsException("1");
	}
	
	/**
	 * @see Expression#fixupVariables(java.util.Vector, int)
	 */
	public void fixupVariables(Vector vars, int globalsSize)
	{
		super.fixupVariables(vars, globalsSize);
		fArgAgent.fixupVariables(vars, globalsSize);
	}

	/**
	 * Only index 0 is accepted, since checkNumberArgs rejects any count other than one.
	 */
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum)
			fArgAgent = arg;
		else
			throw new WrongNumberArgsException("1");
	}

	/**
	 * <span style="font-variant:small-caps">supporte les méthodes préfixé par x :</span>
	 * Retourne le type de l'objet spécifier avec String
	 * 
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
    // Prend l'agent référencé
    IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
    // The agent comes only from the argument, with no fallback to the context agent. An agent that
    // cannot be resolved yields an empty string rather than XOBJECT_NULL, so the result is always
    // a string.
    if (vAgent != null) { // Si on a un agent
    	return new XString(vAgent.hGetComposant().hGetComposantType().hGetCode()); // Retourne son code
    }
    return XString.EMPTYSTRING;
	}
	
	/**
	 * Cette fonction n'a pas besoin du cherche dans les fils, elle gère en interne si nécessaire.
	 */
	@Override
	protected boolean wIsUseDefaultDialog() {
		// Returning false keeps the default dialog lookup off, because resolving the agent type
		// needs no dialog.
		return false;
	}
}
