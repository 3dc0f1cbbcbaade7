/*
 * Implements an XPath function that returns, as a number, the width of a string drawn in the font
 * decoded from a format string. The width is measured with a static render context that uses an
 * identity transform.
 */
package com.velvevo.m.co.xpath.dtm;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

/**
 * Fonction qui calcule la largeur de l'affichage de la chaîne au format spécifié.
 *  <br>
 */
public class ZXPathChaineLargeur extends ZXPath {
  /**
   * Shared render context with no transform, no antialiasing and no fractional metrics, so widths
   * do not depend on any display.
   */
  static final FontRenderContext sFrc = new FontRenderContext(null, false, false);

  Expression fArgChaine = null;

  Expression fArgFormat = null;

  private static final long serialVersionUID = -8687131305596008585L;

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree();
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly two arguments: the string and the font format.
    if (pArgNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgChaine.fixupVariables(pVars, pGlobalsSize);
    fArgFormat.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgChaine = pArg;
    } else if (1 == pArgNum) {
      fArgFormat = pArg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws TransformerException {
    String vChaine = fArgChaine.execute(pCtx).str();
    String vFormat = fArgFormat.execute(pCtx).str();
    // The format is a Font.decode description; one that cannot be parsed falls back to a default
    // font instead of failing.
    Font vFont = Font.decode(vFormat);
    Rectangle2D vRec = vFont.getStringBounds(vChaine, sFrc);
    // Width of the logical bounds in user space; with the identity transform this scales with the
    // point size of the decoded font.
    return new XNumber(vRec.getWidth());
  }
}
