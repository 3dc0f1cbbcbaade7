/*
 * Evaluates an extension function that asks an agent or service to compute a DOM node for a
 * dialog. xExecute resolves the dialog from the second argument first. It then resolves the first
 * argument as an agent, or as a service only if no agent is found, and passes the dialog and the
 * optional third argument's value to whichever is an IWAgentComputor. The node is returned as an
 * XNodeSet, or XOBJECT_NULL when any step yields nothing.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

public class ZXPathComputeNode extends ZXPath{
	Expression fArgAgentService=null;
	Expression fArgDialog=null;
	Expression fArgArgument=null;

	public ZXPathComputeNode() {
		super();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum >= 2 && argNum <= 3)
			return;
		throw new WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArgAgentService = arg;
			return;
		}
		if (1 == argNum) {
			fArgDialog = arg;
			return;
		}
		if (2 == argNum) {
			fArgArgument = arg;
			return;
		}
		throw new WrongNumberArgsException("2 or 3"); //$NON-NLS-1$
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		Node vResult = null;
		// The dialog is resolved first, so when it is null neither the first nor the third
		// argument is evaluated.
		IHDialog vDialog = (IHDialog) wGetDialog(ctx, fArgDialog.execute(ctx));
		if (vDialog != null) {
			XObject vArgAgentService = fArgAgentService.execute(ctx);
			IWAgent vAgent = (IWAgent) wGetAgent(ctx, vArgAgentService);
			if (vAgent != null) {
				if (vAgent instanceof IWAgentComputor) {
					Object vParams = null;
					if (fArgArgument != null) {
						vParams = fArgArgument.execute(ctx).object();
					}
					vResult = ((IWAgentComputor)vAgent).computeAsNode(vDialog, vParams);
				}
			} else {
				IWService vService = (IWService) wGetService(ctx, vArgAgentService);
				if (vService != null) {
					if (vService instanceof IWAgentComputor) {
						Object vParams = null;
						if (fArgArgument != null) {
							vParams = fArgArgument.execute(ctx).object();
						}
						vResult = ((IWAgentComputor)vService).computeAsNode(vDialog, vParams);
					}
				}
			}
		}
		if (vResult != null)
			return new XNodeSet(vResult);
		return XOBJECT_NULL;
	}
}
