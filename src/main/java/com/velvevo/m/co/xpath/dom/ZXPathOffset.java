package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Position (à partir de 1) d'un élément parmi les éléments frères ; 1 sans parent, 0 sans noeud.
 * <UL><LI>Param 1 : noeud (à défaut le noeud courant)</UL>
 */
public class ZXPathOffset extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathOffset() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Node vNode = wGetAsNode(pCtx, xArg(pCtx, 0));
    if (vNode == null) return new XNumber(0);
    Node vParent = vNode.getParentNode();
    double vOffset = 1;
    if (vParent != null) {
      int vCount = 0;
      for (Node vCh = vParent.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
        if (vCh.getNodeType() == Node.ELEMENT_NODE) {
          vCount++;
          if (vCh == vNode) {
            vOffset = vCount;
            break;
          }
        }
      }
    }
    return new XNumber(vOffset);
  }
}
