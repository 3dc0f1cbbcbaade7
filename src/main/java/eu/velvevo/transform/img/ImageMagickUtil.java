/*
 * Exposes the shared ImageMagick command-fragment builders under this package with identical
 * static signatures. Each method returns the delegate's string unchanged, so callers get exactly
 * the prefixes and fragments the shared class produces; nothing here holds state or needs a call
 * order.
 */
package eu.velvevo.transform.img;

/**
 * Static pass-through to the matching methods of com.velvevo.s.co.transform.img.ImageMagickUtil;
 * no method here adds logic of its own.
 */
public class ImageMagickUtil {
  /**
   * No method in this class reads this value; label fragments are built wholly by the delegate
   * call.
   */
  public static final int LABEL_MARGIN=2;

  public static String getTransformPrefix(String pOutType) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getTransformPrefix(pOutType);
  }

  /**
   * The overloads map one-to-one by argument count onto the delegate, so defaults for an omitted
   * stroke type, stroke width or density are chosen there, not here.
   */
  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor,
    String pStrokeColor, String pStrokeWidth, String pStrokeType, String pDensity) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, pStrokeWidth, pStrokeType, pDensity);
  }

  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor,
    String pStrokeColor, String pStrokeWidth, String pStrokeType) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, pStrokeWidth, pStrokeType);
  }

  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor,
    String pStrokeColor, String pStrokeWidth) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor, pStrokeWidth);
  }

  public static String getDrawShapeFragment(String pShape, String pCoords, String pFillColor, String pStrokeColor) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawShapeFragment(pShape, pCoords, pFillColor, pStrokeColor);
  }

  public static String getDrawShapeFragment(String pShape, String pCoords) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawShapeFragment(pShape, pCoords);
  }

  /**
   * As with shapes, the five- and two-argument label forms forward to the delegate overloads of
   * the same arity rather than filling in defaults here.
   */
  public static String getDrawLabelFragment(String pLabel, String pCoords, String pFillColor, String pFontColor, String pFontSize, String pDensity) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawLabelFragment(pLabel, pCoords, pFillColor, pFontColor, pFontSize, pDensity);
  }

  public static String getDrawLabelFragment(String pLabel, String pCoords, String pFillColor, String pFontColor, String pFontSize) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawLabelFragment(pLabel, pCoords, pFillColor, pFontColor, pFontSize);
  }

  public static String getDrawLabelFragment(String pLabel, String pCoords) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getDrawLabelFragment(pLabel, pCoords);
  }

  /**
   * Returns only the crop fragment for the coordinates; getCropTransform below additionally takes
   * pOutType, as getTransformPrefix does.
   */
  public static String getCropFragment(String pCoords) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getCropFragment(pCoords);
  }

  public static String getCropTransform(String pOutType, String pCoords) {
    return com.velvevo.s.co.transform.img.ImageMagickUtil.getCropTransform(pOutType, pCoords);
  }

}
