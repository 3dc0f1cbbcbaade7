package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Valeur d'un attribut de l'élément courant (chaine vide si le noeud courant n'est pas un élément ou n'a pas cet attribut).
 * <UL><LI>Param 1 : nom de l'attribut<LI>Param 2 : espace de noms (optionnel)</UL>
 */
public class ZXPathGetAttrOnCurrentElt extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathGetAttrOnCurrentElt() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Node vNode = pCtx.getCurrentNode();
    // Text, attribute and other non-element current nodes give the empty string, which also keeps
    // the Element casts below valid.
    if (vNode == null || vNode.getNodeType() != Node.ELEMENT_NODE) return XString.EMPTYSTRING;
    String vName = xArg(pCtx, 0).str();
    // A second argument switches to the namespace-aware lookup by local name, even when it
    // evaluates to an empty string.
    String vValue = fArgs[1] != null ? ((Element) vNode).getAttributeNS(xArg(pCtx, 1).str(), vName) : ((Element) vNode).getAttribute(vName);
    return vValue == null || vValue.length() == 0 ? XString.EMPTYSTRING : new XString(vValue);
  }
}
