package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Extrait le début d'une chaine tenant dans une largeur, terminé par '...' s'il est coupé.
 * <UL><LI>Param 1 : chaine<LI>Param 2 : police (java.awt.Font.decode)<LI>Param 3 : largeur maximale (points)</UL>
 */
public class ZXPathStringEllipsed extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[3];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 3) throw new WrongNumberArgsException("3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 3) throw new WrongNumberArgsException("3");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = "";
    String vChaine = xArg(pCtx, 0).str();
    String vFormat = xArg(pCtx, 1).str();
    double vLargMax = xArg(pCtx, 2).num();
    if (vLargMax > 0) {
      Font vFont = Font.decode(vFormat);
      double vWidth = vFont.getStringBounds(vChaine, sFrc).getWidth();
      if (vWidth <= vLargMax) {
        vResult = vChaine;
      } else {
        // Plus long préfixe p tel que p + "..." tienne dans la largeur
        int vLength = vChaine.length();
        while (vLength > 0) {
          Rectangle2D vRec = vFont.getStringBounds(vChaine.substring(0, vLength) + "...", sFrc);
          if (vRec.getWidth() <= vLargMax) break;
          vLength--;
        }
        vResult = vChaine.substring(0, vLength) + "...";
      }
    }
    return new XString(vResult);
  }

  static final FontRenderContext sFrc = new FontRenderContext(null, false, false);
}
