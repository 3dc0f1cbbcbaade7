/*
 * Returns, as an XString, the code of the component type of the agent named by the single
 * argument. The argument is evaluated and resolved through wGetRefAgent, and the empty string is
 * returned when no agent results.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

public class ZXPathTypeAgent extends ZXPath {

	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = -8952958235447237827L;
	
	protected Expression fArgAgent = null;

	@Override
	public boolean canTraverseOutsideSubtree() {
		return fArgAgent.canTraverseOutsideSubtree();
	}

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    	// Exactly one argument is accepted, matching setArg, which stores index 0 and rejects any
    	// other index.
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
		if(0 == pArgNum){
    		fArgAgent=pArg;
    	}else {
    		throw new WrongNumberArgsException("1");
    	}

	}
	
	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
        IWAgent vAgent = null;
        // Relies on the argument stored by setArg; unlike the source-document function, there is
        // no fallback to the context agent.
        XObject oDriver = fArgAgent.execute(pCtx);
        vAgent = wGetRefAgent(pCtx, oDriver);
        if (vAgent != null) { return new XString(vAgent.hGetComposant().hGetComposantType().hGetCode()); }
		return XString.EMPTYSTRING;
	}

	/**
	 * Par defaut, on n'active pas le dialog
	 */
	@Override
	protected boolean wIsUseDefaultDialog() {
		return false;
	}

}
