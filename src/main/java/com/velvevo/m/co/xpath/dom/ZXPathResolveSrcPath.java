package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Uri du noeud source désigné par un chemin relatif à la source courante (agent ou vSrcNode) ; chaine vide s'il n'existe pas.
 * <UL><LI>Param 1 : chemin</UL>
 */
public class ZXPathResolveSrcPath extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathResolveSrcPath() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    ISrcNode vNode = wGetRefSrcNode(pCtx, xArg(pCtx, 0));
    // A path that resolves to no source node gives the empty string, never null.
    return vNode != null ? new XString(vNode.getSrcUri()) : XString.EMPTYSTRING;
  }
}
