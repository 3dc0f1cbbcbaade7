package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Code de hachage d'une chaine écrit en lettres minuscules (a-z), utilisable comme identifiant ou nom.
 * <UL><LI>Param 1 : chaine</UL>
 */
public class ZXPathAlphaHash extends ZXPath {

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
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 1) throw new WrongNumberArgsException("1");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vStr = wGetAsString(pCtx, xArg(pCtx, 0));
    long vHash = vStr.hashCode() & 0xFFFFFFFFL;
    StringBuilder vBuf = new StringBuilder(7);
    do {
      vBuf.append((char) ('a' + (int) (vHash % 26)));
      vHash /= 26;
    } while (vHash > 0);
    return new XString(vBuf.toString());
  }
}
