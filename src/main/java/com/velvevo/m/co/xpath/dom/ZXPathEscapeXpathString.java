/*
 * Escapes a string for use inside an XPath string literal through XStringHelper.escapeXpathString,
 * with the delimiter chosen by the optional second argument.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xpath.XStringHelper;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathEscapeXpathString extends ZXPath {
	protected Expression fString=null;
	protected Expression fDelim=null;
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum >= 1 && argNum<=2)
			return; 
		throw new WrongNumberArgsException("1 or 2");
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fString = arg;
			return;
		}
		if (1 == argNum) {
			fDelim = arg;
			return;
		}
		throw new WrongNumberArgsException("1 or 2");
	}

	/**
	 * Evaluates the argument as a string and escapes it for use in an XPath
	 * string literal.
	 * 
	 * @param ctx
	 *            Current execution context
	 * @return XString
	 */
	public XObject xExecute(XPathContext ctx) throws Exception {
		char vDelim='\'';
		// The delimiter is a single quote unless a second argument is given and its boolean value
		// is true, which selects a double quote.
		if (fDelim!=null && fDelim.execute(ctx).bool())
			vDelim='\"';
		XObject vObj=fString.execute(ctx);
		String vVal=vObj.str();
		String vNewVal=XStringHelper.escapeXpathString(vVal,vDelim);
		// This is an identity test: when the helper hands back the same String instance, the first
		// argument's XObject is returned as it was, keeping its type.
		if (vVal!=vNewVal)
			return new XString(vNewVal);  
		return vObj;
	}
}
