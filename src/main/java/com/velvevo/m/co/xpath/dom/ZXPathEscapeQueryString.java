package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * XPath function with exactly one argument, whose string value is encoded as a query-string
 * parameter.
 */
public class ZXPathEscapeQueryString extends ZXPath {
	protected Expression fString=null;
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum == 1)
			return;
		throw new WrongNumberArgsException("1");
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fString = arg;
			return;
		}
		throw new WrongNumberArgsException("1");
	}

	/**
	 * Evaluates the argument as a string and encodes it as a UTF-8 query
	 * string parameter.
	 * 
	 * @param ctx
	 *            Current execution context
	 * @return XString
	 */
	public XObject xExecute(XPathContext ctx) throws Exception {
		XObject vObj=fString.execute(ctx);
		String vVal=vObj.str();
		// UTF-8 is the fixed charset.
		String vNewVal=HUrl.hEncodeParam(vVal,"utf-8");
		// Always a new XString, even when encoding changes nothing.
		return new XString(vNewVal);
	}
}
