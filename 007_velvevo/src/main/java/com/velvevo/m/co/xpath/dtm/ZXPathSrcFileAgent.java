package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.Vector;

/** 
 * Permet d'obtenir le médias du doc source d'un autre agent
 */
public class ZXPathSrcFileAgent extends ZXPath {

	/** L'agent à exécuter */
	protected Expression fArgAgent = null;
    private static final long serialVersionUID = -1654951916798667605L;
  
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree() ;
	}

	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Exactly one argument, the agent reference, is accepted.
		if (pArgNum != 1) { throw new WrongNumberArgsException("1"); }
	}

	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		fArgAgent.fixupVariables(pVars, pGlobalsSize);
	}

	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum) {
			fArgAgent = pArg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}

	public XObject xExecute(XPathContext pCtx) throws Exception {
    // Prend l'agent référencé ou l'agent courant
    IWAgent vAgent = (fArgAgent != null ? wGetRefAgent(pCtx, fArgAgent.execute(pCtx)) : wGetAgentFromCtx(pCtx));
    // Without an argument expression, the agent comes from the context. An agent that cannot be
    // resolved yields XOBJECT_NULL.
    if (vAgent != null) { // Si on a un agent
    	// The source document is wrapped as an untyped XObject and is not converted to a node-set
    	// or a string.
    	return new XObject(vAgent.hGetComposant().hGetDocSource()); // Retourne son doc source
    }
    return XOBJECT_NULL;
	}

	/**
	 * Cette fonction utilise l'agent par défaut.
	 */
	protected boolean wIsUseDefaultAgent() {
		return true;
	}
}
