package com.velvevo.s.co.transform.img;

import com.velvevo.s.fw.utils.HUrl;

import java.io.UnsupportedEncodingException;

/**
 * Builds ImageMagick command fragments (URL encoded) drawing shapes and labels.
 */
public class ImageMagickUtil {
  /**
   * This is the padding in pixels around label text. It is added once to the width and twice to
   * the height, and it shifts the text start.
   */
  public static final int LABEL_MARGIN = 2;

  /**
   * Shape fragment with default colors (no fill with a black border)
   * @param pShape poly|rect|circle
   * @param pCoords coordinates x,y,x,y,x,y,...
   * @return fragment
   */
  public static String getDrawShapeFragment(String pShape, String pCoords) {
    return getDrawShapeFragment(pShape, pCoords, "none", "black");
  }

  /**
   * Shape fragment with default stroke width (1)
   * @param pShape poly|rect|circle
   * @param pCoords coordinates x,y,x,y,x,y,...
   * @param pFillColor shape fill color
   * @param pStrokeColor shape stroke color
   * @return fragment
   */
  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor, String pStrokeColor) {
    return getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, "1");
  }

  /**
   * Shape fragment
   * @param pShape poly|rect|circle
   * @param pCoords coordinates x,y,x,y,x,y,...
   * @param pFillColor shape fill color
   * @param pStrokeColor shape stroke color
   * @param pStrokeWidth shape stroke width
   * @return fragment
   */
  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor, String pStrokeColor, String pStrokeWidth) {
    return getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, pStrokeWidth, null, null);
  }

  /**
   * Shape fragment with a stroke type.
   * @param pStrokeType solid (default)|dashed|dotted
   */
  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor, String pStrokeColor, String pStrokeWidth, String pStrokeType) {
    return getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, pStrokeWidth, pStrokeType, null);
  }

  /**
   * Shape fragment with a stroke type and the density (dpi) the drawing is made at.
   * @param pStrokeType solid (default)|dashed|dotted
   * @param pDensity dpi given to ImageMagick (-density), null to keep the image's
   */
  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor, String pStrokeColor, String pStrokeWidth, String pStrokeType, String pDensity) {
    // A missing argument gives "" instead of an exception, so callers can append the result
    // without checking.
    if (pShape == null || pShape.length() == 0 || pCoords == null || pCoords.length() == 0)
      return "";
    if (pFillColor == null || pFillColor.length() == 0 || pStrokeColor == null || pStrokeColor.length() == 0)
      return "";
    if (pStrokeWidth == null || pStrokeWidth.length() == 0)
      return "";
    // Shape names are case-sensitive, and any other shape gives "".
    if (!("poly".equals(pShape) || "circle".equals(pShape) || "rect".equals(pShape)))
      return "";
    String[] vCoords = pCoords.split(",");
    StringBuilder vCmd = new StringBuilder(pCoords.length() * 2);
    // Every fragment starts with an encoded space, so fragments can follow the transform prefix
    // and each other directly.
    if (pDensity != null && pDensity.length() > 0) vCmd.append("%20-density%20").append(pDensity);
    vCmd.append("%20-fill%20").append(pFillColor).append("%20-stroke%20").append(pStrokeColor).append("%20-strokewidth%20").append(pStrokeWidth).append("%20-draw%20%22");
    // Any other stroke type, null included, draws a solid line.
    if ("dashed".equals(pStrokeType)) vCmd.append("stroke-dasharray%205%205%20");
    else if ("dotted".equals(pStrokeType)) vCmd.append("stroke-dasharray%201%202%20");
    if ("rect".equals(pShape)) {
      // A rectangle needs at least four values. Fewer throw ArrayIndexOutOfBoundsException.
      vCmd.append("rectangle%20").append(vCoords[0]).append(",").append(vCoords[1]).append("%20").append(vCoords[2]).append(",").append(vCoords[3]).append("%20");
    } else if ("circle".equals(pShape)) {
      // The coordinates are centre x, centre y and radius. Draw takes the centre and a point on
      // the edge, here radius pixels down. For example, "10,20,5" gives "circle 10,20 10,25.0".
      vCmd.append("circle%20").append(vCoords[0]).append(",").append(vCoords[1]).append("%20").append(vCoords[0]).append(",").append(String.valueOf(Float.valueOf(vCoords[1]) + Float.valueOf(vCoords[2])))
          .append("%20");
    } else {
      vCmd.append("polygon%20");
      // With an odd count the last lone value is dropped. For example, "1,2,3,4,5" draws the
      // points 1,2 and 3,4.
      for (int i = 0; i < vCoords.length - 1; i += 2) {
        vCmd.append(vCoords[i]).append(",").append(vCoords[i + 1]).append("%20");
      }
    }
    return vCmd.append("%22").toString();
  }

  /**
   * Label fragment with default colors (a black rect with a white text 10pt).
   * @param pLabel text to show
   * @param pCoords coordinates x,y
   * @return fragment
   */
  public static String getDrawLabelFragment(String pLabel, String pCoords) {
    return getDrawLabelFragment(pLabel, pCoords, "black", "white", "10");
  }

  /**
   * Label fragment.
   * @param pLabel text to show
   * @param pCoords coordinates x,y
   * @param pFillColor rect fill color
   * @param pFontColor text color
   * @param pFontSize text size
   * @return fragment
   */
  public static String getDrawLabelFragment(String pLabel, String pCoords, String pFillColor, String pFontColor, String pFontSize) {
    return getDrawLabelFragment(pLabel, pCoords, pFillColor, pFontColor, pFontSize, null);
  }

  /**
   * Label fragment drawn at a density.
   * @param pDensity dpi given to ImageMagick (-density), null to keep the image's
   */
  public static String getDrawLabelFragment(String pLabel, String pCoords, String pFillColor, String pFontColor, String pFontSize, String pDensity) {
    if (pLabel == null || pLabel.length() == 0 || pCoords == null || pCoords.length() == 0)
      return "";
    if (pFillColor == null || pFillColor.length() == 0 || pFontColor == null || pFontColor.length() == 0 || pFontSize == null || pFontSize.length() == 0)
      return "";
    String[] vCoords = pCoords.split(",");
    // The font size is parsed before the coordinate count is checked, so a non-numeric size throws
    // even when the coordinates would give "".
    float vFontSize = Float.valueOf(pFontSize);
    if (vCoords.length != 2)
      return "";
    // Label dimension
    StringBuilder vCmd = new StringBuilder();
    if (pDensity != null && pDensity.length() > 0) vCmd.append("%20-density%20").append(pDensity);
    // average char width assumed to be 73% of the font size, plus a margin
    int vMaskWidth = (int) Math.round(LABEL_MARGIN + vFontSize * .73 * Float.valueOf(pLabel.length()));
    int vMaskHeight = Math.round(vFontSize + LABEL_MARGIN * 2);
    int vMaskCorner = vMaskHeight / 5;
    // Point 1
    int vPt1X = Math.round(Float.parseFloat(vCoords[0]) - vMaskWidth / 2);
    int vPt1Y = Math.round(Float.parseFloat(vCoords[1]) - vMaskHeight / 2);
    // Point 2 (final)
    int vPt2X = vPt1X + vMaskWidth;
    int vPt2Y = vPt1Y + vMaskHeight;
    // Position du texte
    int vTxtX = (vPt1X + LABEL_MARGIN + 1);
    // The text is placed one font size below the box top.
    int vTxtY = (int) (vPt1Y + vFontSize);
    vCmd.append("%20-fill%20").append(pFillColor).append("%20-stroke%20none").append("%20-draw%20%22roundrectangle%20").append(vPt1X).append(",").append(vPt1Y).append("%20").append(vPt2X)
        .append(",").append(vPt2Y).append("%20").append(vMaskCorner).append(",").append(vMaskCorner).append("%20%22");
    // Texte
    vCmd.append("%20-pointsize%20").append(pFontSize).append("%20-family%20arial%20-weight%20bold%20-fill%20").append(pFontColor).append("%20-stroke%20none%20-draw%20%22text%20").append(vTxtX).append(",")
        .append(vTxtY).append("%20'").append(encodeLabel(pLabel)).append("'%22%20");
    return vCmd.toString();
  }

  /**
   * Escapes a label for a single quoted draw text, then URL encodes it.
   */
  private static String encodeLabel(String pLabel) {
    // Backslashes are escaped first, so the backslashes added before quotes are not doubled.
    String vEscaped = pLabel.replace("\\", "\\\\").replace("'", "\\'");
    try {
      return HUrl.hEncodeParam(vEscaped, HUrl.URLENCODING_UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Start of an imageMagick transform (URL encoded query string) converting $src to pOutType ; the fragments
   * of this class are appended to it, then "%20%24dst".
   * @param pOutType output format (png, jpeg, gif...)
   */
  public static String getTransformPrefix(String pOutType) {
    // %24 is "$", so the command reads "convert $src".
    return "transform=imageMagick&outType=" + pOutType + "&command=convert%20%24src";
  }

  /**
   * Crop fragment.
   * @param pCoords rectangle x1,y1,x2,y2
   * @return fragment, empty if the coordinates are not a rectangle
   */
  public static String getCropFragment(String pCoords) {
    if (pCoords == null || pCoords.length() == 0)
      return "";
    String[] vCoords = pCoords.split(",");
    // Unlike the draw fragments, crop values are trimmed and parsed, so spaces after commas are
    // accepted.
    if (vCoords.length != 4)
      return "";
    int vX1 = Math.round(Float.parseFloat(vCoords[0].trim()));
    int vY1 = Math.round(Float.parseFloat(vCoords[1].trim()));
    int vX2 = Math.round(Float.parseFloat(vCoords[2].trim()));
    int vY2 = Math.round(Float.parseFloat(vCoords[3].trim()));
    int vX = Math.min(vX1, vX2);
    int vY = Math.min(vY1, vY2);
    // %2B is "+", so the geometry reads WxH+X+Y whatever corner order is given. For example,
    // "30,40,10,20" gives 20x20+10+20. +repage drops the canvas offset that crop leaves.
    return "%20-crop%20" + Math.abs(vX2 - vX1) + "x" + Math.abs(vY2 - vY1) + "%2B" + vX + "%2B" + vY + "%20%2Brepage";
  }

  /**
   * Whole imageMagick transform cropping the image to pCoords.
   * @param pOutType output format (png, jpeg, gif...)
   * @param pCoords rectangle x1,y1,x2,y2
   */
  public static String getCropTransform(String pOutType, String pCoords) {
    return getTransformPrefix(pOutType) + getCropFragment(pCoords) + "%20%24dst";
  }

}
