package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Execute tous ses paramètres et ne retourne rien.
 * Est utilisé pour exécuter du code ( par exemple des appels d'agents) lors d'une construction de variable de contexte.
 */
public class ZXPathExecute extends ZXPath {
	/**
	 * Holds the arguments in the order setArg received them.
	 */
	protected List fListParam=new ArrayList(3);
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum==0)
			throw new WrongNumberArgsException("1 or more");
	}

	/**
	 * argNum is ignored, so repeated calls keep appending.
	 */
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		fListParam.add(arg);
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		if (fListParam!=null) {
			for (int i=0;i<fListParam.size();i++){
				Expression vExp=(Expression)fListParam.get(i);
				// Each result is discarded; only side effects of the expressions matter.
				vExp.execute(ctx);
			}
		} 
		// Returns Java null, not the null object.
		return null;
	}
}
