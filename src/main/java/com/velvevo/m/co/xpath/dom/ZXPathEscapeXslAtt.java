package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Recherche les occurrences de { et } dans une chaine et les double.
 * Cette fonction est utilisée pour s'assurer que le mécanisme de développement des attributs XSL n'intervienne pas.
 */
public class ZXPathEscapeXslAtt extends ZXPath {
	protected Expression fArg=null;
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum==1)
			return;
		throw new WrongNumberArgsException("1");
	}

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArg = arg;
			return;
		}
		throw new WrongNumberArgsException("1");
	}

	public XObject xExecute(XPathContext ctx) throws Exception {
		String vString=wGetAsString(ctx, fArg.execute(ctx));
		// Strings without braces skip the copy loop.
		if (vString.indexOf('{')<0 && vString.indexOf('}')<0)
			return new XString(vString);
		// The 24 spare characters leave room for doubled braces before the buffer grows. For
		// example, "a{b}" becomes "a{{b}}".
		StringBuilder vBuf=new StringBuilder(vString.length()+24);
		for (int i=0;i<vString.length();i++){
			char vChar=vString.charAt(i);
			switch (vChar) {
			case '{':
				vBuf.append("{{");
				break;
			case '}':
				vBuf.append("}}");
				break;
			default :
				vBuf.append(vChar);
			}
		}
		return new XString(vBuf.toString());
	}
}
