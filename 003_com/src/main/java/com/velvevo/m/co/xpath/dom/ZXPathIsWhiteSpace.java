package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Teste si une chaine n'est faite que de blancs (vrai pour la chaine vide).
 * <UL><LI>Param 1 : chaine (à défaut la valeur du noeud courant)</UL>
 */
public class ZXPathIsWhiteSpace extends ZXPath {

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
    String vString = fArgs[0] != null ? xArg(pCtx, 0).str() : hGetNodeToString(pCtx.getCurrentNode());
    if (vString != null) for (int i = 0; i < vString.length(); i++) {
      if (!Character.isWhitespace(vString.charAt(i))) return XBoolean.S_FALSE;
    }
    return XBoolean.S_TRUE;
  }
}
