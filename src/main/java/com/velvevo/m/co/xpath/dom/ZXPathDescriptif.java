package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * XPath function with exactly one argument, a reference to an agent, returning that agent's
 * descriptive text.
 */
public class ZXPathDescriptif extends ZXPath {
	protected Expression fArgAgent = null;

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum == 1)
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
	 * Evaluates the function and returns the descriptive text of the referenced agent.
	 * 
	 * @param ctx
	 *            Current execution context
	 * @return XString containing the descriptive text, empty if no agent
	 */
	public XObject xExecute(XPathContext ctx) throws Exception {
		XObject vXObj = fArgAgent.execute(ctx);
		IWAgent vAgent = (IWAgent) wGetRefAgent(ctx, vXObj);
		if (vAgent != null) {
			// The dialog handed to getString is derived from the same argument value that resolved
			// the agent.
			String vResult = vAgent.hGetComposant().hGetDescriptif().hGetValue((IHDialog) wGetRefDialogDefault(ctx, vXObj), vAgent, null);
			// A non-empty text is wrapped. An empty text, like a missing agent, gives the shared
			// empty string.
			if (vResult.length() > 0)
				return new XString(vResult);
			return XString.EMPTYSTRING;
		}
		return XString.EMPTYSTRING;
	}
}
