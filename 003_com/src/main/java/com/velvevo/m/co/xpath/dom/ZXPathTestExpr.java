package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import org.w3c.dom.Node;

/**
 * Evalue une expression XPath donnée sous forme de chaine comme un test (booléen).
 * <UL><LI>Param 1 : expression</UL>
 */
public class ZXPathTestExpr extends ZXPath {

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
    String vExpr = wGetAsString(pCtx, xArg(pCtx, 0));
    if (vExpr.trim().length() == 0) return XBoolean.S_FALSE;
    return xEvalExpr(pCtx, vExpr).bool() ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }

  /** Compile et évalue une expression XPath donnée sous forme de chaine, sur le noeud courant. */
  protected static XObject xEvalExpr(XPathContext pCtx, String pExpr) throws Exception {
    return ZXPathCalculate.xEvalExpr(pCtx, pExpr);
  }
}
