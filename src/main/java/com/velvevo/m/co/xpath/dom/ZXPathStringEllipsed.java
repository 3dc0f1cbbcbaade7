package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

/**
 * Extrait le début d'une chaine tenant dans une largeur, terminé par '...' s'il est coupé.
 * <UL><LI>Param 1 : chaine<LI>Param 2 : police (java.awt.Font.decode)<LI>Param 3 : largeur maximale (points)</UL>
 */
public class ZXPathStringEllipsed extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathStringEllipsed() { super(3, 3); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = "";
    String vChaine = xArg(pCtx, 0).str();
    String vFormat = xArg(pCtx, 1).str();
    double vLargMax = xArg(pCtx, 2).num();
    // A zero, negative or NaN width gives the empty string, because the comparison is false.
    if (vLargMax > 0) {
      Font vFont = Font.decode(vFormat);
      // The whole string is measured first, so a string that fits is returned with no ellipsis.
      double vWidth = vFont.getStringBounds(vChaine, ZXPathStringWidth.sFrc).getWidth();
      if (vWidth <= vLargMax) {
        vResult = vChaine;
      } else {
        // Plus long préfixe p tel que p + "..." tienne dans la largeur
        int vLength = vChaine.length();
        // The prefix shrinks one character per pass and is measured each time, so the cost grows
        // with the string length.
        while (vLength > 0) {
          Rectangle2D vRec = vFont.getStringBounds(vChaine.substring(0, vLength) + "...", ZXPathStringWidth.sFrc);
          if (vRec.getWidth() <= vLargMax) break;
          vLength--;
        }
        // If even "..." alone is too wide, vLength ends at 0 and the result is "..." by itself,
        // which can exceed the width.
        vResult = vChaine.substring(0, vLength) + "...";
      }
    }
    return new XString(vResult);
  }
}
