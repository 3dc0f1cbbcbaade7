/*
 * Offers image sizing and unit conversion helpers as static methods, forwarding all but one to the
 * shared ImgUtil with arguments unchanged. getSizeFromRules and getPropsFromRules work from an
 * image source and rule strings. The getSize, getWidth, getHeight and isRotatePrefered families
 * fit original dimensions to a scale and to min/max bounds. getOriginalSize is the exception: it
 * builds its ResultSize locally and applies none of the bounds.
 */
package eu.velvevo.transform.img;

import com.velvevo.s.co.transform.img.IImgSrc;
import com.velvevo.s.co.transform.img.ImgUtil.ResultSize;

/**
 * Static pass-through to com.velvevo.s.co.transform.img.ImgUtil, apart from getOriginalSize, which
 * computes its result here.
 */
public class ImgUtil {
  /**DPI par défaut*/
  public static final float DEFAULT_DPI = 72f;

  /**La taille d'un caractere en inch par pixel*/
  public static final float CHAR_INCH_PER_PX = 0.01043f;

  /**
   * Private so the class is used only through its static members.
   */
  private ImgUtil() {
    // Constructeur prive, vide
  }

  public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception {
    return com.velvevo.s.co.transform.img.ImgUtil.getSizeFromRules(pSrc, pRules);
  }

  public static void getPropsFromRules(IImgSrc pSrc, ResultSize pNewSize, String pOutputRules, Object pResult) throws Exception {
    com.velvevo.s.co.transform.img.ImgUtil.getPropsFromRules(pSrc, pNewSize, pOutputRules, pResult);
  }

  public static float getWidth(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return com.velvevo.s.co.transform.img.ImgUtil.getWidth(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
  }

  public static float getHeight(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return com.velvevo.s.co.transform.img.ImgUtil.getHeight(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
  }

  /**
   * The nine-argument overload adds pRotateIfDiffMoreThan and passes it through as is; the
   * threshold rule itself is applied by the delegate.
   */
  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight, boolean pRotateAllowed) {
    return com.velvevo.s.co.transform.img.ImgUtil.getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, pRotateAllowed);
  }

  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight, boolean pRotateAllowed, float pRotateIfDiffMoreThan) {
    return com.velvevo.s.co.transform.img.ImgUtil.getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, pRotateAllowed, pRotateIfDiffMoreThan);
  }

  /**
   * Unlike the other overloads, this one forwards pRotateAllowed as false, so leaving out the flag
   * means rotation is not allowed.
   */
  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return com.velvevo.s.co.transform.img.ImgUtil.getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, false);
  }

  /**Retourne la taille d'origine, sans mise à l'échelle ni rotation.*/
  public static ResultSize getOriginalSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight, String pUnit, int pDpi, boolean pRotateAllowed) {
    // The scale, every min and max bound, pUnit and pRotateAllowed are ignored. For 800 by 600 at
    // 300 dpi with a max width of 100, the result still carries 800, 600, a factor of 1f, false
    // and 300.
    return new ResultSize(pOriginalWidth, pOriginalHeight, 1f, false, pDpi);
  }

  /**
   * Both overloads forward unchanged; the eight-argument form adds the same pRotateIfDiffMoreThan
   * threshold that getSize accepts.
   */
  public static boolean isRotatePrefered(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return com.velvevo.s.co.transform.img.ImgUtil.isRotatePrefered(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
  }

  public static boolean isRotatePrefered(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight, float pRotateIfDiffMoreThan) {
    return com.velvevo.s.co.transform.img.ImgUtil.isRotatePrefered(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, pRotateIfDiffMoreThan);
  }

  /**
   * The DPI is an int here while DEFAULT_DPI is a float, so callers using the default must convert
   * it, for example 72f to 72.
   */
  public static float pxToCm(float pSize, int pDpi) {
    return com.velvevo.s.co.transform.img.ImgUtil.pxToCm(pSize, pDpi);
  }

  public static float cmToPx(float pSize, int pDpi) {
    return com.velvevo.s.co.transform.img.ImgUtil.cmToPx(pSize, pDpi);
  }

}
