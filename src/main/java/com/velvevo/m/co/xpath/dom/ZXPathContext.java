/*
 * Returns the current dialog's context as an XObject. With no argument this is the whole context
 * object; with one argument it is the entry hGet finds under that argument's string value.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Retourne le contexte de dialogue comme un object .
 * Peut s'utiliser pour retourner une variable particulière de la sorte $contextI/containerNode.
 */
public class ZXPathContext extends ZXPath {
	protected Expression fKeyContext=null;
	
	public ZXPathContext() {
		super();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum > 1)
	      throw new WrongNumberArgsException("0 or 1");
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (argNum==0) {
			fKeyContext=arg;
	      return;
		}
		throw new WrongNumberArgsException("0 or 1");
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		IHDialog vDialog=(IHDialog) wGetDialogFromCtx(ctx);
		Object vResult=null;
		// fKeyContext stays null when the function is called with no argument, which
		// checkNumberArgs allows.
		if (fKeyContext==null) {
			vResult=vDialog.hGetContext();
		} else {
			String vKey=fKeyContext.execute(ctx).str();
			if (vKey!=null) 
				vResult= vDialog.hGetContext().hGet(vKey);		
		}
		// A null context entry, or a null key, gives XOBJECT_NULL rather than a wrapped null.
		return vResult!=null?XObject.create(vResult):XOBJECT_NULL;
	}
}
