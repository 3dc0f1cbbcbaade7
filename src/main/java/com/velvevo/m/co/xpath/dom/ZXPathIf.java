package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Si(condition, valeur si vrai [, valeur si faux]) : seule la branche retenue est évaluée.
 * Sans 3e paramètre, une condition fausse donne la valeur nulle.
 */
public class ZXPathIf extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathIf() { super(2, 3); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The condition goes through bool(), so an empty nodeset or an empty string counts as false.
    if (fArgs[0].execute(pCtx).bool()) return fArgs[1].execute(pCtx);
    if (fArgs[2] != null) return fArgs[2].execute(pCtx);
    return XOBJECT_NULL;
  }
}
