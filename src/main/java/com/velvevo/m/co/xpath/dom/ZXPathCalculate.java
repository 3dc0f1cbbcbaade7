package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Calcule une expression XPath donnée sous forme de chaine (ex. une formule lue dans une donnée) ; retourne sa valeur numérique.
 * <UL><LI>Param 1 : expression</UL>
 */
public class ZXPathCalculate extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathCalculate() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vExpr = wGetAsString(pCtx, xArg(pCtx, 0));
    // Blank or whitespace-only text gives NaN without compiling anything.
    if (vExpr.trim().length() == 0) return NUMBER_NAN;
    return new XNumber(xEvalExpr(pCtx, vExpr).num());
  }

  /** Compile et évalue une expression XPath donnée sous forme de chaine, sur le noeud courant. */
  protected static XObject xEvalExpr(XPathContext pCtx, String pExpr) throws Exception {
    PrefixResolver vResolver = pCtx.getNamespaceContext();
    Node vCurrent = pCtx.getCurrentNode();
    // Without a namespace context from the caller, prefixes in the expression are resolved from
    // the current node.
    if (vResolver == null) vResolver = new PrefixResolverDefault(vCurrent);
    // The expression is compiled on every call; nothing is cached.
    XPath vXPath = new XPath(pExpr, null, vResolver, XPath.SELECT);
    // It runs against the current node; any result type is reduced to a number by num() in
    // xExecute.
    return vXPath.execute(pCtx, vCurrent, vResolver);
  }
}
