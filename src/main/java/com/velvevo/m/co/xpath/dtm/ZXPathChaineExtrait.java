/*
 * Implements an XPath function that shortens a string so that, drawn in the font decoded from the
 * format argument, its width does not exceed a maximum. Widths are measured with a shared static
 * render context. When the full string is too wide, the code first estimates a prefix length from
 * the ratio of widths and appends three dots. It then grows or shrinks that prefix one character
 * at a time, measuring again after each step. A maximum of zero or less gives an empty string.
 */
package com.velvevo.m.co.xpath.dtm;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction qui calcule l'extrait de largeur maximum largeurMax d'une chaîne affichée au format spécifié.
 *  <br>
 */
public class ZXPathChaineExtrait extends ZXPath {

  /**
   * Shared render context with an identity transform, no antialiasing and no fractional metrics;
   * every measurement in this class uses it.
   */
  static FontRenderContext sFrc = new FontRenderContext(null, false, false);

  Expression fArgChaine = null;

  Expression fArgFormat = null;

  Expression fArgLargeur = null;

  private static final long serialVersionUID = 8199838956314477071L;

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgChaine.canTraverseOutsideSubtree() || fArgFormat.canTraverseOutsideSubtree() || fArgLargeur.canTraverseOutsideSubtree();
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 3) {
      throw new WrongNumberArgsException("3");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#fixupVariables(java.util.Vector, int)
   */
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgChaine.fixupVariables(pVars, pGlobalsSize);
    fArgFormat.fixupVariables(pVars, pGlobalsSize);
    fArgLargeur.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgChaine = pArg;
    } else if (1 == pArgNum) {
      fArgFormat = pArg;
    } else if (2 == pArgNum) {
      fArgLargeur = pArg;
    } else {
      throw new WrongNumberArgsException("3");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws TransformerException {
    // Stays empty when the maximum width is not positive; a NaN maximum also fails the > 0 test.
    String vResult = "";
    String vChaine = fArgChaine.execute(pCtx).str();
    String vFormat = fArgFormat.execute(pCtx).str();
    double vLargMax = fArgLargeur.execute(pCtx).num();
    if (vLargMax > 0) {
      // Font.decode reads a font description such as "Arial-BOLD-12"; a malformed format still
      // yields a font rather than an error.
      Font vFont = Font.decode(vFormat);
      Rectangle2D vRec = vFont.getStringBounds(vChaine, sFrc);
      double vWidth = vRec.getWidth();
      if (vWidth <= vLargMax) {
        vResult = vChaine;
      } else {
        // The copy is padded to at least 3 characters with '\0', so that three dots fit even for a
        // very short string.
        char[] vExtrait = Arrays.copyOf(vChaine.toCharArray(), Math.max(vChaine.length(), 3));
        // The starting prefix is proportional to the allowed width. Example: 20 chars measuring
        // 200 with a maximum of 100 gives 20*100/200 = 10.
        int vLength = (int) (vExtrait.length * vLargMax / vWidth);
        // Keeps room for the three dots; a string shorter than 3 chars is padded above so this
        // never goes negative.
        if (vLength > vExtrait.length - 3) {
          vLength = vExtrait.length - 3;
        }
        // The three dots are written after the prefix, so vLength becomes the prefix length plus
        // 3.
        vExtrait[vLength++] = '.';
        vExtrait[vLength++] = '.';
        vExtrait[vLength++] = '.';

        vRec = vFont.getStringBounds(vExtrait, 0, vLength, sFrc);
        if (vRec.getWidth() <= vLargMax) {
          // Each pass turns the first dot into the next source character and appends a dot, so the
          // prefix grows by one while the text still fits.
          while (vLength < vExtrait.length && vRec.getWidth() <= vLargMax) {
            vExtrait[vLength - 3] = vChaine.charAt(vLength - 3);
            vExtrait[vLength - 2] = '.';
            vExtrait[vLength - 1] = '.';
            vExtrait[vLength++] = '.';
            vRec = vFont.getStringBounds(vExtrait, 0, vLength, sFrc);
          }
          // When the loop stopped because the text became too wide, the last copied character is
          // turned back into a dot.
          if (vLength < vExtrait.length) {
            vExtrait[vLength - 4] = '.';
          }
          // Dropping the last character then leaves the last prefix that fit, followed by three
          // dots.
          vResult = new String(vExtrait, 0, vLength - 1);
        } else {
          // Each pass removes one prefix character while keeping three dots. It stops at plain
          // "..." (length 3) or once the width is strictly below the maximum.
          while (vLength > 3 && vRec.getWidth() >= vLargMax) {
            vLength--;
            vExtrait[vLength - 3] = '.';
            vRec = vFont.getStringBounds(vExtrait, 0, vLength, sFrc);
          }
          vResult = new String(vExtrait, 0, vLength);
        }
      }
    }
    return new XString(vResult);
  }
}
