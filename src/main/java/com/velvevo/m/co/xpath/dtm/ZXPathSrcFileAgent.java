/*
 * Returns, as an XObject, the source document of an agent's component. The agent comes from the
 * single argument, resolved through wGetRefAgent, or from the context when no argument is stored.
 * When no agent is found, the result is XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathSrcFileAgent extends ZXPath {

	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = -1654951916798667605L;

	protected Expression fArgAgent = null;

	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree();
	}

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    	// Exactly one argument is accepted; zero or two both raise the exception.
    	if(pArgNum!=1){
    		throw new WrongNumberArgsException("1");
    	}
	}

	@Override
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		fArgAgent.fixupVariables(pVars, pGlobalsSize);
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		// Only index 0 is stored, which keeps this method in line with the one-argument check.
		if(0 == pArgNum){
    		fArgAgent=pArg;
    	}else {
    		throw new WrongNumberArgsException("1");
    	}

	}
	
	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
        IWAgent vAgent = null;
        if(fArgAgent!=null) {
            XObject oDriver = fArgAgent.execute(pCtx);
            vAgent = wGetRefAgent(pCtx, oDriver);
        }else {
            // Used only when no argument has been stored by setArg.
            vAgent = wGetAgentFromCtx(pCtx);
        }
        if (vAgent != null) { return new XObject(vAgent.hGetComposant().hGetDocSource()); }
		return XOBJECT_NULL;
	}

	/**
	 * Par defaut on utilise l'agent courant
	 */
	@Override
	protected boolean wIsUseDefaultAgent() {
		return true;
	}

}
