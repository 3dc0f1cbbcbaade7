package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Teste si une valeur est nulle (objet null ou absent, XNull d'une fonction sans résultat).
 * <UL><LI>Param 1 : valeur</UL>
 */
public class ZXPathIsNull extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathIsNull() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vVal = xArg(pCtx, 0);
    // An unknown-typed XObject wrapping a null Java object also counts as null. An empty string or
    // an empty nodeset does not.
    boolean vNull = vVal == null || vVal.getType() == XObject.CLASS_NULL || (vVal.getType() == XObject.CLASS_UNKNOWN && vVal.object() == null);
    return vNull ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
