package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.Arrays;

/**
 * Base des fonctions XPath (dom) qui gardent leurs arguments dans l'ordre dans fArgs : de pMin à pMax
 * arguments (Integer.MAX_VALUE : sans limite), un autre nombre est refusé à la compilation de l'expression.
 */
public abstract class ZXPathArgs extends ZXPath {

  /** Arguments, dans l'ordre (null si absent) */
  protected Expression[] fArgs;

  protected final int fMin, fMax;

  private static final long serialVersionUID = 1L;

  protected ZXPathArgs(int pMin, int pMax) {
    fMin = pMin;
    fMax = pMax;
    // A bounded function gets fMax slots up front; an unbounded one starts empty and grows in
    // setArg.
    fArgs = new Expression[pMax == Integer.MAX_VALUE ? 0 : pMax];
  }

  @Override
  public boolean canTraverseOutsideSubtree() {
    // Unset slots are skipped, so optional arguments that were not given never count.
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < fMin || pArgNum > fMax) throw xWrongNumberArgs();
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // Rejects negative indexes and any index at or beyond fMax.
    if (pArgNum < 0 || pArgNum >= fMax) throw xWrongNumberArgs();
    // A bounded array already has fMax slots, so this growth only happens when fMax is
    // Integer.MAX_VALUE.
    if (pArgNum >= fArgs.length) fArgs = Arrays.copyOf(fArgs, pArgNum + 1);
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    // Both an index past the array and an unset slot give null, so callers test before calling
    // bool() or str().
    return pIdx >= fArgs.length || fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  /** "1", "0 or 1", "1 to 3", "1 or more"... */
  private WrongNumberArgsException xWrongNumberArgs() {
    // Examples: 1 and 1 give "1", 0 and 1 give "0 or 1", 1 and 3 give "1 to 3", 2 and unbounded
    // give "2 or more".
    return new WrongNumberArgsException(fMin == fMax ? String.valueOf(fMin)
        : fMax == Integer.MAX_VALUE ? fMin + " or more" : fMin + (fMax == fMin + 1 ? " or " : " to ") + fMax);
  }
}
