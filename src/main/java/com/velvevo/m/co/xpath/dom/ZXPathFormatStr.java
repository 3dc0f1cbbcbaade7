/*
 * Implements a printf-style XPath function. The first argument is evaluated to a
 * java.util.Formatter pattern. The remaining arguments are evaluated to plain Java objects and
 * substituted in order.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Retourne une chaine formatee avec les parametres suivants
 * <UL>
 * <LI>Param 1 : Une chaine avec des parametres de remplacement
 * <LI>Param 2 a n : Parametres de remplacement
 * </UL>
 */
public class ZXPathFormatStr  extends ZXPath {

 
  /**
   * Param 1 et suivant
   */
  protected List fListParam = new ArrayList(4);

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0) {
      throw new WrongNumberArgsException("1 or more");
    }
  }

  /**
   * Arguments are appended in call order, whatever pArgNum is, so the pattern has to be set first.
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fListParam.add(pArg);
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
	  StringBuilder vSb = new StringBuilder();
	  Formatter vFormatter = new Formatter(vSb);
	  if (fListParam != null ){
		  String vPattern = ((Expression) fListParam.get(0)).execute(pCtx).str();
		  // This array holds every argument after the pattern and is empty when only a pattern is
		  // given. Example: "%s-%s" with "a" and "b" gives "a-b".
		  Object[] vParams = new Object[fListParam.size() - 1];
		  for (int i = 1; i < fListParam.size(); i++){
	    	vParams[i-1] = ((Expression) fListParam.get(i)).execute(pCtx).object();
	      }
		  // A pattern that does not suit the arguments makes Formatter throw, and the exception
		  // leaves xExecute.
		  vFormatter.format(vPattern, vParams);
	      return new XString(vSb.toString());
	  }else 
		  return  XString.EMPTYSTRING;
  }
}
