/*
 * Stand-in for com.velvevo.ext.mml2img.Mml2img, the project's wrapper around the WebEq MathML renderer (WebEq is a
 * commercial library that cannot be had). Only the member the project calls: process(src, pt, folder, name, ext, bg).
 * It lays the MathML out itself with Java2D (token elements, rows, fractions, scripts, roots, fences, under/over
 * scripts, tables, spaces) and writes the image with ImageIO. The WebEq licence check in HTransformerMml
 * (Class.forName("webeq3.app.Handler")) stays in force: nothing here provides that class.
 */
package com.velvevo.ext.mml2img;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Mml2img {

  /**
   * Rend la formule MathML pSrc dans le fichier pFolder + pName + "." + pExt (png, jpg ou gif).
   *
   * @param pSrc source MathML (élément racine math)
   * @param pPt taille de police en points
   * @param pFolder dossier cible (terminé par un séparateur)
   * @param pName nom du fichier sans extension
   * @param pExt extension et format de l'image
   * @param pBg couleur de fond (#RRGGBB)
   */
  public static void process(String pSrc, int pPt, String pFolder, String pName, String pExt, String pBg) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.setExpandEntityReferences(true);
    Element vRoot = vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xReplaceEntities(pSrc)))).getDocumentElement();
    Color vBg = pBg != null ? Color.decode(pBg) : Color.WHITE;
    String vFormat = pExt.toLowerCase();
    if (vFormat.equals("jpeg")) vFormat = "jpg";
    // Mesure sur une image temporaire, puis rendu à la taille obtenue.
    BufferedImage vTmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    Graphics2D vG = vTmp.createGraphics();
    Box vBox = layout(vRoot, vG, new Font(Font.SERIF, Font.PLAIN, Math.max(1, pPt)));
    vG.dispose();
    int vMargin = 2;
    int vW = (int) Math.ceil(vBox.fWidth) + 2 * vMargin;
    int vH = (int) Math.ceil(vBox.fAscent + vBox.fDescent) + 2 * vMargin;
    BufferedImage vImg = new BufferedImage(Math.max(1, vW), Math.max(1, vH), vFormat.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    vG = vImg.createGraphics();
    vG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    vG.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    vG.setColor(vBg);
    vG.fillRect(0, 0, vImg.getWidth(), vImg.getHeight());
    vG.setColor(Color.BLACK);
    vBox.draw(vG, vMargin, vMargin + vBox.fAscent);
    vG.dispose();
    File vFile = new File(pFolder, pName + "." + pExt);
    if (!ImageIO.write(vImg, vFormat, vFile)) throw new Exception("Image format not supported : " + pExt);
  }

  /** Entités nommées courantes de MathML (non déclarées en XML) remplacées par leur caractère. */
  protected static final String[][] ENTITIES = { { "alpha", "\u03b1" }, { "beta", "\u03b2" }, { "gamma", "\u03b3" }, { "delta", "\u03b4" }, { "epsilon", "\u03b5" },
      { "theta", "\u03b8" }, { "lambda", "\u03bb" }, { "mu", "\u03bc" }, { "pi", "\u03c0" }, { "rho", "\u03c1" }, { "sigma", "\u03c3" }, { "tau", "\u03c4" },
      { "phi", "\u03c6" }, { "omega", "\u03c9" }, { "Delta", "\u0394" }, { "Sigma", "\u03a3" }, { "Omega", "\u03a9" }, { "Pi", "\u03a0" }, { "infin", "\u221e" },
      { "InvisibleTimes", "" }, { "it", "" }, { "ApplyFunction", "" }, { "af", "" }, { "times", "\u00d7" }, { "minus", "\u2212" }, { "plusmn", "\u00b1" },
      { "le", "\u2264" }, { "ge", "\u2265" }, { "ne", "\u2260" }, { "sum", "\u2211" }, { "int", "\u222b" }, { "rarr", "\u2192" }, { "nbsp", "\u00a0" },
      { "middot", "\u00b7" }, { "PartialD", "\u2202" }, { "part", "\u2202" }, { "sdot", "\u22c5" } };

  protected static String xReplaceEntities(String pSrc) {
    for (String[] vEnt : ENTITIES) {
      pSrc = pSrc.replace("&" + vEnt[0] + ";", vEnt[1]);
    }
    return pSrc;
  }

  /** Boîte de mise en page : largeur, hauteur au-dessus et au-dessous de la ligne de base. */
  protected static abstract class Box {
    float fWidth, fAscent, fDescent;

    abstract void draw(Graphics2D pG, float pX, float pBaseline);
  }

  protected static class TextBox extends Box {
    String fText;
    Font fFont;

    TextBox(String pText, Font pFont, Graphics2D pG) {
      fText = pText;
      fFont = pFont;
      FontMetrics vFm = pG.getFontMetrics(pFont);
      fWidth = vFm.stringWidth(pText);
      fAscent = vFm.getAscent();
      fDescent = vFm.getDescent();
    }

    @Override
    void draw(Graphics2D pG, float pX, float pBaseline) {
      pG.setFont(fFont);
      pG.drawString(fText, pX, pBaseline);
    }
  }

  protected static class RowBox extends Box {
    List<Box> fChildren = new ArrayList<>();

    void add(Box pBox) {
      fChildren.add(pBox);
      fWidth += pBox.fWidth;
      fAscent = Math.max(fAscent, pBox.fAscent);
      fDescent = Math.max(fDescent, pBox.fDescent);
    }

    @Override
    void draw(Graphics2D pG, float pX, float pBaseline) {
      for (Box vBox : fChildren) {
        vBox.draw(pG, pX, pBaseline);
        pX += vBox.fWidth;
      }
    }
  }

  /** Boîte placée à un décalage (dx, dy) d'une origine, utilisée pour les compositions. */
  protected static class Placed {
    Box fBox;
    float fDx, fDy;

    Placed(Box pBox, float pDx, float pDy) {
      fBox = pBox;
      fDx = pDx;
      fDy = pDy;
    }
  }

  protected static class CompositeBox extends Box {
    List<Placed> fParts = new ArrayList<>();
    List<float[]> fLines = new ArrayList<>();

    void place(Box pBox, float pDx, float pDy) {
      fParts.add(new Placed(pBox, pDx, pDy));
      fWidth = Math.max(fWidth, pDx + pBox.fWidth);
      fAscent = Math.max(fAscent, pBox.fAscent - pDy);
      fDescent = Math.max(fDescent, pBox.fDescent + pDy);
    }

    void line(float pX1, float pY1, float pX2, float pY2) {
      fLines.add(new float[] { pX1, pY1, pX2, pY2 });
    }

    @Override
    void draw(Graphics2D pG, float pX, float pBaseline) {
      for (Placed vP : fParts) {
        vP.fBox.draw(pG, pX + vP.fDx, pBaseline + vP.fDy);
      }
      pG.setStroke(new BasicStroke(1f));
      for (float[] vL : fLines) {
        pG.drawLine(Math.round(pX + vL[0]), Math.round(pBaseline + vL[1]), Math.round(pX + vL[2]), Math.round(pBaseline + vL[3]));
      }
    }
  }

  protected static List<Element> xChildren(Element pElt) {
    List<Element> vResult = new ArrayList<>();
    for (Node vN = pElt.getFirstChild(); vN != null; vN = vN.getNextSibling()) {
      if (vN instanceof Element) vResult.add((Element) vN);
    }
    return vResult;
  }

  protected static Box xRow(List<Element> pElts, Graphics2D pG, Font pFont) {
    RowBox vRow = new RowBox();
    for (Element vElt : pElts) {
      vRow.add(layout(vElt, pG, pFont));
    }
    if (pElts.isEmpty()) {
      FontMetrics vFm = pG.getFontMetrics(pFont);
      vRow.fAscent = vFm.getAscent();
      vRow.fDescent = vFm.getDescent();
    }
    return vRow;
  }

  protected static Font xSmaller(Font pFont) {
    return pFont.deriveFont(Math.max(6f, pFont.getSize2D() * 0.71f));
  }

  protected static Box xArg(List<Element> pChildren, int pIdx, Graphics2D pG, Font pFont) {
    return pIdx < pChildren.size() ? layout(pChildren.get(pIdx), pG, pFont) : xRow(new ArrayList<Element>(), pG, pFont);
  }

  /**
   * Met en page un élément MathML.
   */
  protected static Box layout(Element pElt, Graphics2D pG, Font pFont) {
    String vName = pElt.getLocalName() != null ? pElt.getLocalName() : pElt.getNodeName();
    int vColon = vName.indexOf(':');
    if (vColon >= 0) vName = vName.substring(vColon + 1);
    List<Element> vCh = xChildren(pElt);
    float vSize = pFont.getSize2D();
    switch (vName) {
    case "mi": {
      String vText = pElt.getTextContent().trim();
      String vVariant = pElt.getAttribute("mathvariant");
      boolean vItalic = vVariant.length() > 0 ? vVariant.contains("italic") : vText.length() == 1;
      int vStyle = (vItalic ? Font.ITALIC : Font.PLAIN) | (vVariant.contains("bold") ? Font.BOLD : 0);
      return new TextBox(vText, pFont.deriveFont(vStyle), pG);
    }
    case "mn":
    case "mtext":
      return new TextBox(pElt.getTextContent().trim(), pFont, pG);
    case "ms":
      return new TextBox("\"" + pElt.getTextContent().trim() + "\"", pFont, pG);
    case "mo": {
      String vText = pElt.getTextContent().trim();
      // Espacement autour des opérateurs binaires et relations.
      boolean vSpaced = vText.length() == 1 && "+-=<>\u2212\u00d7\u00b1\u2264\u2265\u2260\u2192\u22c5".indexOf(vText.charAt(0)) >= 0;
      return new TextBox(vSpaced ? " " + vText + " " : vText, pFont, pG);
    }
    case "mspace": {
      RowBox vBox = new RowBox();
      vBox.fWidth = xLength(pElt.getAttribute("width"), vSize);
      return vBox;
    }
    case "mfrac": {
      Font vSmall = vSize > 10 ? pFont.deriveFont(vSize * 0.9f) : pFont;
      Box vNum = xArg(vCh, 0, pG, vSmall);
      Box vDen = xArg(vCh, 1, pG, vSmall);
      CompositeBox vBox = new CompositeBox();
      float vW = Math.max(vNum.fWidth, vDen.fWidth) + 4;
      float vAxis = -pG.getFontMetrics(pFont).getAscent() * 0.3f;
      vBox.place(vNum, (vW - vNum.fWidth) / 2, vAxis - 2 - vNum.fDescent);
      vBox.place(vDen, (vW - vDen.fWidth) / 2, vAxis + 2 + vDen.fAscent);
      if (!"0".equals(pElt.getAttribute("linethickness"))) vBox.line(1, vAxis, vW - 1, vAxis);
      vBox.fWidth = vW + 1;
      return vBox;
    }
    case "msup":
    case "msub":
    case "msubsup": {
      Box vBase = xArg(vCh, 0, pG, pFont);
      Font vSmall = xSmaller(pFont);
      CompositeBox vBox = new CompositeBox();
      vBox.place(vBase, 0, 0);
      float vX = vBase.fWidth + 1;
      if (vName.equals("msub") || vName.equals("msubsup")) {
        Box vSub = xArg(vCh, 1, pG, vSmall);
        vBox.place(vSub, vX, vBase.fDescent * 0.5f + vSub.fAscent * 0.5f);
      }
      if (vName.equals("msup") || vName.equals("msubsup")) {
        Box vSup = xArg(vCh, vName.equals("msup") ? 1 : 2, pG, vSmall);
        vBox.place(vSup, vX, -vBase.fAscent * 0.5f);
      }
      return vBox;
    }
    case "munder":
    case "mover":
    case "munderover": {
      Box vBase = xArg(vCh, 0, pG, pFont);
      Font vSmall = xSmaller(pFont);
      Box vUnder = vName.equals("mover") ? null : xArg(vCh, 1, pG, vSmall);
      Box vOver = vName.equals("munder") ? null : xArg(vCh, vName.equals("mover") ? 1 : 2, pG, vSmall);
      float vW = Math.max(vBase.fWidth, Math.max(vUnder != null ? vUnder.fWidth : 0, vOver != null ? vOver.fWidth : 0));
      CompositeBox vBox = new CompositeBox();
      vBox.place(vBase, (vW - vBase.fWidth) / 2, 0);
      if (vUnder != null) vBox.place(vUnder, (vW - vUnder.fWidth) / 2, vBase.fDescent + 1 + vUnder.fAscent);
      if (vOver != null) vBox.place(vOver, (vW - vOver.fWidth) / 2, -vBase.fAscent - 1 - vOver.fDescent);
      return vBox;
    }
    case "msqrt":
    case "mroot": {
      Box vBase = vName.equals("msqrt") ? xRow(vCh, pG, pFont) : xArg(vCh, 0, pG, pFont);
      Box vIndex = vName.equals("mroot") ? xArg(vCh, 1, pG, xSmaller(xSmaller(pFont))) : null;
      CompositeBox vBox = new CompositeBox();
      float vX0 = vIndex != null ? vIndex.fWidth : 0;
      float vTop = -vBase.fAscent - 2;
      float vBottom = vBase.fDescent;
      float vTick = vSize * 0.5f;
      if (vIndex != null) vBox.place(vIndex, 0, vTop * 0.4f - vIndex.fDescent);
      vBox.line(vX0, vBottom - (vBottom - vTop) * 0.4f, vX0 + vTick * 0.3f, vBottom - (vBottom - vTop) * 0.5f);
      vBox.line(vX0 + vTick * 0.3f, vBottom - (vBottom - vTop) * 0.5f, vX0 + vTick * 0.6f, vBottom);
      vBox.line(vX0 + vTick * 0.6f, vBottom, vX0 + vTick, vTop);
      vBox.line(vX0 + vTick, vTop, vX0 + vTick + vBase.fWidth + 2, vTop);
      vBox.place(vBase, vX0 + vTick + 1, 0);
      vBox.fAscent = Math.max(vBox.fAscent, -vTop + 1);
      vBox.fWidth += 2;
      return vBox;
    }
    case "mfenced": {
      String vOpen = pElt.hasAttribute("open") ? pElt.getAttribute("open") : "(";
      String vClose = pElt.hasAttribute("close") ? pElt.getAttribute("close") : ")";
      String vSep = pElt.hasAttribute("separators") ? pElt.getAttribute("separators").trim() : ",";
      RowBox vInner = new RowBox();
      for (int i = 0; i < vCh.size(); i++) {
        if (i > 0 && vSep.length() > 0) vInner.add(new TextBox(String.valueOf(vSep.charAt(Math.min(i - 1, vSep.length() - 1))), pFont, pG));
        vInner.add(layout(vCh.get(i), pG, pFont));
      }
      return xFenced(vOpen, vInner, vClose, pG, pFont);
    }
    case "mtable": {
      List<List<Box>> vRows = new ArrayList<>();
      List<Float> vColW = new ArrayList<>();
      for (Element vTr : vCh) {
        List<Box> vCells = new ArrayList<>();
        for (Element vTd : xChildren(vTr)) {
          Box vCell = xRow(xChildren(vTd), pG, pFont);
          if (vColW.size() <= vCells.size()) vColW.add(0f);
          vColW.set(vCells.size(), Math.max(vColW.get(vCells.size()), vCell.fWidth));
          vCells.add(vCell);
        }
        vRows.add(vCells);
      }
      CompositeBox vBox = new CompositeBox();
      float vY = 0;
      float vGap = vSize * 0.5f;
      for (List<Box> vCells : vRows) {
        float vA = 0, vD = 0;
        for (Box vCell : vCells) {
          vA = Math.max(vA, vCell.fAscent);
          vD = Math.max(vD, vCell.fDescent);
        }
        float vX = 0;
        for (int i = 0; i < vCells.size(); i++) {
          Box vCell = vCells.get(i);
          vBox.place(vCell, vX + (vColW.get(i) - vCell.fWidth) / 2, vY + vA);
          vX += vColW.get(i) + vGap;
        }
        vY += vA + vD + 2;
      }
      // Centrage vertical du tableau sur l'axe de la ligne.
      CompositeBox vCentered = new CompositeBox();
      // Les lignes sont placées sous la ligne de base (de 0 à vY) : on les remonte de la moitié autour de l'axe.
      vCentered.place(vBox, 0, -pG.getFontMetrics(pFont).getAscent() * 0.3f - vY / 2);
      return vCentered;
    }
    case "mstyle": {
      Font vFont = pFont;
      String vMathSize = pElt.getAttribute("mathsize");
      if (vMathSize.length() > 0) vFont = pFont.deriveFont(xLength(vMathSize, vSize));
      return xRow(vCh, pG, vFont);
    }
    case "mphantom": {
      Box vInner = xRow(vCh, pG, pFont);
      RowBox vBox = new RowBox();
      vBox.fWidth = vInner.fWidth;
      vBox.fAscent = vInner.fAscent;
      vBox.fDescent = vInner.fDescent;
      return vBox;
    }
    case "semantics":
      // Seule la présentation (premier enfant) est rendue, pas les annotations.
      return xArg(vCh, 0, pG, pFont);
    case "annotation":
    case "annotation-xml":
    case "none":
    case "mprescripts":
      return new RowBox();
    default:
      // math, mrow, mpadded, merror, menclose, mtd... : une ligne de leurs enfants.
      return xRow(vCh, pG, pFont);
    }
  }

  protected static Box xFenced(String pOpen, Box pInner, String pClose, Graphics2D pG, Font pFont) {
    FontMetrics vFm = pG.getFontMetrics(pFont);
    float vH = pInner.fAscent + pInner.fDescent;
    // Les délimiteurs sont agrandis à la hauteur du contenu.
    float vScale = Math.max(1f, vH / (vFm.getAscent() + vFm.getDescent()));
    Font vFenceFont = pFont.deriveFont(pFont.getSize2D() * vScale);
    RowBox vRow = new RowBox();
    if (pOpen.length() > 0) vRow.add(xShift(new TextBox(pOpen, vFenceFont, pG), pInner));
    vRow.add(pInner);
    if (pClose.length() > 0) vRow.add(xShift(new TextBox(pClose, vFenceFont, pG), pInner));
    return vRow;
  }

  protected static Box xShift(Box pFence, Box pInner) {
    CompositeBox vBox = new CompositeBox();
    float vDy = ((pInner.fDescent - pInner.fAscent) - (pFence.fDescent - pFence.fAscent)) / 2;
    vBox.place(pFence, 0, vDy);
    return vBox;
  }

  /**
   * Longueur MathML (em, ex, px, pt, %, nombre) en pixels pour une taille de police pSize.
   */
  protected static float xLength(String pValue, float pSize) {
    String vV = pValue.trim();
    if (vV.length() == 0) return 0;
    try {
      if (vV.endsWith("em")) return Float.parseFloat(vV.substring(0, vV.length() - 2)) * pSize;
      if (vV.endsWith("ex")) return Float.parseFloat(vV.substring(0, vV.length() - 2)) * pSize * 0.5f;
      if (vV.endsWith("px") || vV.endsWith("pt")) return Float.parseFloat(vV.substring(0, vV.length() - 2));
      if (vV.endsWith("%")) return Float.parseFloat(vV.substring(0, vV.length() - 1)) * pSize / 100;
      return Float.parseFloat(vV) * pSize;
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
