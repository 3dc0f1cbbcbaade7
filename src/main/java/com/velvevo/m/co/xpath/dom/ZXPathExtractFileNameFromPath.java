/*
 * Returns the part of a path or URL that follows its last '/' and stops before the next '?', as an
 * XPath string. When there is no '/', the last ':' is used instead. An empty result gives the
 * empty string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Retourne ce qui est derriere le dernier '/' ou ':' et devant le premier '?' de l'argument
 * <UL>
 * <LI>Param 1 : URL
 * </UL>
 */
public class ZXPathExtractFileNameFromPath   extends ZXPath {

 
  /**
   * Param 1 : URL
   */
  protected Expression fArgPath = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgPath = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    String vParam = wGetAsString(pCtx, fArgPath.execute(pCtx));
    if (vParam != null){
	    int vOffs = vParam.lastIndexOf("/");
	    if (vOffs < 0){
	    	vOffs = vParam.lastIndexOf(":");
	    }
	    vOffs++;
	    int vEnd = vParam.indexOf('?', vOffs);
	    if (vEnd < 0) {
	    	vEnd = vParam.length();
	    }
	    // A path that ends in '/' leaves the offset equal to the end, so the empty string is
	    // returned.
	    if (vOffs < vEnd){
		    vResult = vParam.substring(vOffs, vEnd);
	    }
    }
    return vResult != null? new XString(vResult) : XString.EMPTYSTRING;
  }
}
