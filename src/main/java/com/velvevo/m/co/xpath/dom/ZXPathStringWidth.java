package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Largeur (en points) d'une chaine écrite dans une police.
 * <UL><LI>Param 1 : chaine<LI>Param 2 : police, au format de java.awt.Font.decode (ex. 'Arial-BOLD-12')</UL>
 */
public class ZXPathStringWidth extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathStringWidth() { super(2, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vChaine = xArg(pCtx, 0).str();
    // Font.decode does not fail on an unknown or null name; it falls back to a default font.
    Font vFont = Font.decode(xArg(pCtx, 1).str());
    Rectangle2D vRec = vFont.getStringBounds(vChaine, sFrc);
    return new XNumber(vRec.getWidth());
  }

  /**
   * One shared context with an identity transform, no antialiasing and no fractional metrics, so
   * stringEllipsed measures exactly as this function does.
   */
  static final FontRenderContext sFrc = new FontRenderContext(null, false, false);
}
