package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Position (à partir de 1) d'un élément parmi les éléments frères ; 1 sans parent, 0 sans noeud.
 * <UL><LI>Param 1 : noeud (à défaut le noeud courant)</UL>
 */
public class ZXPathOffset extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[1];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 1) throw new WrongNumberArgsException("0 or 1");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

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
