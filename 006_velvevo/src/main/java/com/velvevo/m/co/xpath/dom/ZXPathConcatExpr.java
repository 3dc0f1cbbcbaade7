/*
 * XPath function that evaluates its first argument as a node-set. For each node in turn, it
 * evaluates the second argument with that node as the current node and joins the non-empty string
 * results. The optional third argument is placed between joined values. setArg stores the
 * arguments by position. xExecute returns an empty string when the first argument is not a
 * node-set or gives no non-empty value.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathConcatExpr extends ZXPath {
  protected Expression fArgList = null;
  protected Expression fArgExpr = null;
  protected Expression fArgSeparator = null;
  private static final long serialVersionUID = -205614445603594452L;

  public boolean canTraverseOutsideSubtree() {
    return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree() || (fArgSeparator != null && fArgSeparator.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if ((pArgNum < 2) || (pArgNum > 3))
      throw new WrongNumberArgsException("2 or 3");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    } else if (1 == pArgNum) {
      fArgExpr = pArg;
    } else if (2 == pArgNum) {
      fArgSeparator = pArg;
    } else
      throw new WrongNumberArgsException("2 or 3");
  }

  public XObject xExecute(XPathContext pXPathCtx) throws Exception {
    XString vResult = null;
    StringBuffer vBuf = new StringBuffer();

    XObject vList = fArgList.execute(pXPathCtx);
    if (vList.getType() == XObject.CLASS_NODESET) {
      NodeIterator vIt = ((XNodeSet) vList).nodeset();
      Node vNode = vIt.nextNode();
      // The separator is evaluated once, in the caller's context, and not again for each node.
      String vSep = fArgSeparator != null ? fArgSeparator.execute(pXPathCtx).str() : null;
      // This is true only when a separator exists, so the first non-empty value gets no separator
      // in front of it. With values "a", "" and "b" and separator ",", the result is "a,b": empty
      // values are skipped and never add a separator.
      boolean vIsFirst = vSep != null;
      while (vNode != null) {
        // The push makes the second argument relative to this node. The pop puts back the caller's
        // current node before the next node is read.
        pXPathCtx.pushCurrentNode(vNode);
        String vRes = fArgExpr.execute(pXPathCtx).str(); 
        pXPathCtx.popCurrentNode();
        if (vRes != null && vRes.length() > 0) {
          if (!vIsFirst && vSep != null) {
            if (vSep != null) {
              vBuf.append(vSep);
            }
          }
          vIsFirst = false;
          vBuf.append(vRes);
        }
        vNode = vIt.nextNode();
      }
      // Releases the iterator once every node has been read.
      vIt.detach();
    }
    vResult = new XString(vBuf.toString());
    return vResult;
  }

}
