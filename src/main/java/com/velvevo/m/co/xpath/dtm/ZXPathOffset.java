/*
 * Implements an XPath function with zero or one argument that returns the 1-based position of a
 * node among the element children of its parent. The node is obtained through wGetAsNode from the
 * argument's value, or from null when there is no argument. Text, comment and other non-element
 * siblings are not counted.
 */
package com.velvevo.m.co.xpath.dtm;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

public class ZXPathOffset extends ZXPath {
  protected Expression fArg = null;

  private static final long serialVersionUID = -2370121216949513875L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return (fArg == null) ? false : fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    if (fArg != null) fArg.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
      return;
    }
    throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    int vNode = wGetAsNode(pCtx, fArg==null? null : fArg.execute(pCtx));
    // The default of 1 applies when the node has no parent, or when it is not reached while
    // scanning its parent's children.
    double vDouble = 1;
    if (vNode >= 0) {
      DTM vDtm = pCtx.getDTM(vNode);
      int vParentNode = vDtm.getParent(vNode);
      if (vParentNode >= 0) {
        int vOffset = 0;
        int vCurrNode = vDtm.getFirstChild(vParentNode);
        // Example: the parent's children are a text node, element a, a comment, then element b.
        // For b the count reaches 1 at a and 2 at b, so the result is 2.
        while (vCurrNode >= 0) {
          if (vDtm.getNodeType(vCurrNode) == DTM.ELEMENT_NODE) {
            vOffset++;
            if (vCurrNode == vNode) {
              vDouble = vOffset;
              break;
            }
          }
          vCurrNode = vDtm.getNextSibling(vCurrNode);
        }
      }
    } else {
      // A negative handle means no node was resolved, and this gives 0 rather than 1.
      vDouble = 0;
    }
    return new XNumber(vDouble);
  }
}
