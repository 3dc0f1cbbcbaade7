package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Ajoute un suffixe à chaque mot (séparé par des blancs) d'une chaine ; les blancs sont conservés.
 * <UL><LI>Param 1 : chaine<LI>Param 2 : suffixe</UL>
 * Ex. : addSuffixOnWords('a bc', '*') = 'a* bc*'.
 */
public class ZXPathAddSuffixOnWords extends ZXPath {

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
    String vStr = wGetAsString(pCtx, xArg(pCtx, 0));
    String vSuffix = wGetAsString(pCtx, xArg(pCtx, 1));
    StringBuilder vBuf = new StringBuilder(vStr.length() + 16);
    boolean vInWord = false;
    for (int i = 0; i < vStr.length(); i++) {
      char vCh = vStr.charAt(i);
      boolean vWhite = Character.isWhitespace(vCh);
      if (vWhite && vInWord) vBuf.append(vSuffix);
      vInWord = !vWhite;
      vBuf.append(vCh);
    }
    if (vInWord) vBuf.append(vSuffix);
    return new XString(vBuf.toString());
  }
}
