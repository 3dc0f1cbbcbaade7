/*
 * XPath function evaluating each of its arguments in the order setArg received them. It discards
 * their values and returns null.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Cette fonction XPath exécute successivement les expressions placées en paramètres et ne retourne rien.
 * </pre>
 */
public class ZXPathExecute extends ZXPath {
  protected List fListParam = new ArrayList(3);

  /**
   * True as soon as any argument can traverse outside the subtree, and false when there are no
   * arguments.
   */
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) {
        return true;
      }
    }
    return false;
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0)
      throw new WrongNumberArgsException("1 or more");
  }

  /**
   * The position is ignored and each argument is appended, so evaluation order is the order of
   * setArg calls. checkNumberArgs requires at least one argument.
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fListParam.add(pArg);
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        ((Expression) fListParam.get(i)).execute(pCtx);
      }
    }
    return null;
  }
}
