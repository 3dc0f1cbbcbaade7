package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Convertit un booléen en chaine : 'true'/'false', ou les chaines données pour vrai et faux.
 * <UL><LI>Param 1 : valeur<LI>Param 2 : chaine si vrai (optionnel)<LI>Param 3 : chaine si faux (optionnel)</UL>
 */
public class ZXPathBool2Str extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathBool2Str() { super(1, 3); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    boolean vVal = xArg(pCtx, 0).bool();
    // fArgs always has three slots here, so indexes 1 and 2 are in range; an omitted optional
    // argument leaves its slot null and the default word is used.
    if (vVal) return fArgs[1] != null ? new XString(xArg(pCtx, 1).str()) : new XString("true");
    return fArgs[2] != null ? new XString(xArg(pCtx, 2).str()) : new XString("false");
  }
}
