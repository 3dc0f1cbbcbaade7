package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * XPath function with exactly one argument, a reference to an agent, returning that agent's code.
 */
public class ZXPathCodeAgent extends ZXPath{
	protected Expression fArgAgent=null;
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum==1)
			return;
		throw new WrongNumberArgsException("1");		
	}
	
	/**
	 * Simply add an argument to the expression.
	 */
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArgAgent = arg;
			return;
		}
		throw new WrongNumberArgsException("1");		
	}
	
	/**
	 * Evaluates the function and returns the code of the referenced agent.
	 * 
	 * @param ctx
	 *            Current execution context
	 * @return XString containing the agent code, empty if no agent
	 */
	public XObject xExecute(XPathContext ctx) throws Exception {
		// A reference that resolves to no agent gives the empty string, not a null object.
		IWAgent vAgent = (IWAgent) wGetRefAgent(ctx, fArgAgent.execute(ctx));
		if (vAgent != null)
			return new XString(vAgent.hGetCode());
		return XString.EMPTYSTRING;
	}
}
