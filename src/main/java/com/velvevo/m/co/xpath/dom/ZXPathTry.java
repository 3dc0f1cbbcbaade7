package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

/**
 * Evalue le 1er paramètre ; en cas d'échec, retourne le 2nd (évalué seulement alors) ou la valeur nulle.
 * <UL><LI>Param 1 : expression<LI>Param 2 : valeur de repli (optionnel)</UL>
 */
public class ZXPathTry extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathTry() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    try {
      return fArgs[0].execute(pCtx);
    } catch (Exception e) {
      LogMgr.publishTrace("XPath try() : echec de l'expression, valeur de repli utilisee : " + e);
      // Evaluating the fallback is not guarded; its exception propagates.
      return fArgs[1] != null ? fArgs[1].execute(pCtx) : XOBJECT_NULL;
    }
  }
}
