package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.regex.Pattern;

/**
 * Teste si une chaine correspond entièrement à une expression régulière (java.util.regex).
 * <UL><LI>Param 1 : chaine<LI>Param 2 : expression régulière</UL>
 */
public class ZXPathMachesRegex extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[2];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 2) throw new WrongNumberArgsException("2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 2) throw new WrongNumberArgsException("2");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = wGetAsString(pCtx, xArg(pCtx, 0));
    String vRegex = wGetAsString(pCtx, xArg(pCtx, 1));
    return Pattern.compile(vRegex).matcher(vString).matches() ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
