package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Retourne le premier paramètre dont la valeur est vraie en booléen (chaine ou ensemble de noeuds non vide, nombre non nul...).
 * <UL><LI>Param 1..n : valeurs</UL>
 */
public class ZXPathReturnFirst extends ZXPath {

  /** Arguments, dans l'ordre d'appel */
  protected List<Expression> fArgs = new ArrayList<Expression>(3);

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fArgs.add(pArg);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    for (Expression vArg : fArgs) {
      XObject vResult = vArg.execute(pCtx);
      if (vResult != null && vResult.bool()) return vResult;
    }
    return null;
  }
}
