/*
 * Evaluates a one- or two-argument function: the first argument is resolved through
 * wGetRefAgentAvecResultat and cast to IWAgentComputor, which computes a node for the current
 * context's dialog, with the second argument's value as parameters. A non-null node is returned as
 * an XNodeSet, otherwise XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

public class ZXPathComputeNodeAgent extends ZXPath{
	Expression fArgAgent=null;
	Expression fArgArgument=null;

	public ZXPathComputeNodeAgent() {
		super();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		// Only counts of one and two pass; with one, fArgArgument stays null and null parameters
		// are sent to computeAsNode.
		if (argNum == 0 || argNum > 2) {
			throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
		}
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArgAgent = arg;
			return;
		}
		if (1 == argNum) {
			fArgArgument = arg;
			return;
		}
		throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		Node vResult = null;
		IWAgentComputor vAgent = (IWAgentComputor) wGetRefAgentAvecResultat(ctx, fArgAgent.execute(ctx));
		if (vAgent != null) {
			IHDialog vDialog = (IHDialog) wGetDialogFromCtx(ctx);
			Object vParams = null;
			if (fArgArgument != null) {
				vParams = fArgArgument.execute(ctx).object();
			}
			vResult=vAgent.computeAsNode(vDialog, vParams);
		}
		if (vResult != null) {
			return new XNodeSet(vResult);
		}
		return XOBJECT_NULL;
	}
}
