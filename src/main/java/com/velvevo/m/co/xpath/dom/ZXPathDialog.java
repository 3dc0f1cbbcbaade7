/*
 * Obtains a dialog from the first argument. A string is passed to hGoTo on a reference dialog,
 * while any other value is resolved as an agent, then as a service, whose hNewDialog builds a
 * dialog from that reference. The reference comes from wGetRefDialogDefault given the optional
 * second argument's value, or null when it is absent. The dialog is returned in a plain XObject,
 * or XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathDialog extends ZXPath {
	Expression fArg1=null;
	Expression fArg2=null;

	public ZXPathDialog() {
		super();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum == 0 || argNum > 2) {
			throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
		}
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArg1 = arg;
			return;
		}
		if (1 == argNum) {
			fArg2 = arg;
			return;
		}
		throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		IHDialog vResult=null;
		XObject vP1=fArg1.execute(ctx);
		if (vP1!=null) {	
			switch (vP1.getType()) {
			case XObject.CLASS_STRING:
				// The second argument is evaluated only inside the branch taken, so at most once,
				// and not at all when no agent or service is found.
				IHDialog vDialogFrom=(IHDialog) wGetRefDialogDefault(ctx, fArg2==null?null:fArg2.execute(ctx));
				vResult=vDialogFrom.hGoTo(vP1.str());
				break;
			default:
				IWAgent vAgent=(IWAgent) wGetAgent(ctx, vP1);
				if (vAgent!=null) {
					vDialogFrom=(IHDialog) wGetRefDialogDefault(ctx, fArg2==null?null:fArg2.execute(ctx));
					vResult=vAgent.hNewDialog(vDialogFrom);
				} else {
					IWService vService=(IWService) wGetService(ctx, vP1);
					if (vService !=null) {
						vDialogFrom=(IHDialog) wGetRefDialogDefault(ctx, fArg2==null?null:fArg2.execute(ctx));
						vResult=vService.hNewDialog(vDialogFrom);
					}
				}
				break;
			}
		}
		if (vResult!=null)
			return new XObject(vResult);
		return XOBJECT_NULL;
	}
}
