/*
 * Removes the inline markers (U+FFFC) from the string value of its single argument. It uses the
 * regex held by the class of the same name in the dtm package.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Filtre les marqueurs inline (caractere U+FFFC) de la chaine passee en parametre
 * <UL>
 * <LI>Param 1 : chaine a filtrer
 * </UL>
 */
public class ZXPathFilterInlineLoc extends ZXPath {

	/**
	 * Param 1 : chaine a filtrer
	 */
	protected Expression fArg = null;

	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum != 1) {
			throw new WrongNumberArgsException("1");
		}
	}

	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum) {
			this.fArg = pArg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}

	public XObject xExecute(XPathContext pCtx) throws Exception {
		XObject vVal = this.fArg.execute(pCtx);
		String vString = this.wGetAsString(pCtx, vVal);
		// The regex pass runs only when at least one marker is present. Otherwise the argument's
		// own XObject is returned unchanged, keeping its original type.
		int vIdx = vString.indexOf('\uFFFC');
		if (vIdx >= 0){
			// Each match is replaced by its first capturing group, so the shared pattern must
			// define group 1.
			String vResult = com.velvevo.m.co.xpath.dtm.ZXPathFilterInlineLoc.sPattern.matcher(vString).replaceAll("$1");
			return new XString(vResult);
		}else
			return vVal;
	}
}
