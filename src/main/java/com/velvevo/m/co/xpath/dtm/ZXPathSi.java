/*
 * Conditional XPath function that evaluates the first argument as a boolean. It then evaluates and
 * returns only the second argument, or, when the condition is false, the optional third.
 */
package com.velvevo.m.co.xpath.dtm;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * <b>si (expression, valTrue, <i>valFalse</i>)</b>
 */
public class ZXPathSi extends ZXPath {

  Expression                fArgSi = null;
  Expression                fArgTrue          = null;
  Expression                fArgFalse         = null;

  /**
   * @see org.apache.xalan.templates.ElemTemplateElement#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    // True as soon as any argument that is present can leave the subtree, since either branch may
    // be the one evaluated.
    return fArgSi.canTraverseOutsideSubtree()
      || fArgTrue != null && fArgTrue.canTraverseOutsideSubtree()
      || fArgFalse != null && fArgFalse.canTraverseOutsideSubtree();
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 2 || pArgNum > 3)
      throw new WrongNumberArgsException("2 or 3");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
      super.fixupVariables(pVars, pGlobalsSize);
    fArgSi.fixupVariables(pVars, pGlobalsSize);
    // checkNumberArgs rejects fewer than two arguments, so the true branch is expected to be set
    // and is fixed up without a null check.
    fArgTrue.fixupVariables(pVars, pGlobalsSize);
    if (fArgFalse != null)
      fArgFalse.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
        fArgSi = pArg;
      else if (1 == pArgNum)
        fArgTrue = pArg;
    else if (2 == pArgNum)
      fArgFalse = pArg;
    else
      throw new WrongNumberArgsException("2 or 3");
  }

  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws TransformerException {
    // bool() applies the XPath conversion, where an empty string, zero, NaN or an empty node set
    // is false, so si('', 'a', 'b') yields 'b'.
    boolean vEval = fArgSi.execute(pCtx).bool();
    // Only the chosen branch is evaluated. Without a third argument a false condition yields
    // XOBJECT_NULL, as in si(1 > 2, 'a').
    return vEval ? fArgTrue.execute(pCtx) : fArgFalse != null ? fArgFalse.execute(pCtx) : XOBJECT_NULL;
  }
  protected boolean wIsUseDefaultDialog() {
    return false;
  }


  private static final long serialVersionUID = 1778309518635413978L;
}
