/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging (not served by Maven Central). Only the
 * operations the project calls, done with javax.imageio and java.awt.geom.AffineTransform:
 *   create("stream", SeekableStream)                                   decodes an image;
 *   create("scale", ParameterBlock(src; sx, sy, tx, ty, Interpolation), hints)  scales it;
 *   create("rotate", ParameterBlock(src; cx, cy, angleRad, Interpolation), hints) rotates it about (cx, cy),
 *     the result being translated so that it starts at (0, 0) like JAI's bounds;
 *   create("encode", image, OutputStream, format, params)            encodes it (JPEG, PNG, GIF, BMP...).
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class JAI {

  public static final RenderingHints.Key KEY_BORDER_EXTENDER = new RenderingHints.Key(1101) {
    @Override
    public boolean isCompatibleValue(Object pValue) {
      return pValue instanceof BorderExtender;
    }
  };

  private JAI() {
  }

  public static RenderedOp create(String pOp, Object pParam) {
    if ("stream".equalsIgnoreCase(pOp) || "fileload".equalsIgnoreCase(pOp)) {
      try {
        // The image is decoded at once by ImageIO, so decoding errors surface from create; JAI
        // defers rendering until its RenderedOp is read.
        BufferedImage vImg = pParam instanceof InputStream ? ImageIO.read((InputStream) pParam) : ImageIO.read(new java.io.File(pParam.toString()));
        if (vImg == null) throw new IllegalArgumentException("Unsupported image format");
        return new RenderedOp(vImg);
      } catch (IOException e) {
        throw new IllegalArgumentException("Image decoding failed", e);
      }
    }
    throw new IllegalArgumentException("Unsupported JAI operation: " + pOp);
  }

  /**
   * The hints are ignored here, so samples outside the source are always zero-filled; JAI instead
   * applies a BorderExtender passed under KEY_BORDER_EXTENDER.
   */
  public static RenderedOp create(String pOp, ParameterBlock pBlock, RenderingHints pHints) {
    BufferedImage vSrc = ((RenderedOp) pBlock.getSource(0)).fImage;
    AffineTransform vTransform;
    Interpolation vInterp;
    if ("scale".equalsIgnoreCase(pOp)) {
      float vSx = pBlock.getFloatParameter(0);
      float vSy = pBlock.getFloatParameter(1);
      vTransform = new AffineTransform(vSx, 0, 0, vSy, pBlock.getFloatParameter(2), pBlock.getFloatParameter(3));
      vInterp = (Interpolation) pBlock.getObjectParameter(4);
    } else if ("rotate".equalsIgnoreCase(pOp)) {
      vTransform = AffineTransform.getRotateInstance(pBlock.getFloatParameter(2), pBlock.getFloatParameter(0), pBlock.getFloatParameter(1));
      vInterp = (Interpolation) pBlock.getObjectParameter(3);
    } else {
      throw new IllegalArgumentException("Unsupported JAI operation: " + pOp);
    }
    // Result bounds start at (0, 0).
    Rectangle2D vBounds = vTransform.createTransformedShape(new Rectangle2D.Double(0, 0, vSrc.getWidth(), vSrc.getHeight())).getBounds2D();
    AffineTransform vShift = AffineTransform.getTranslateInstance(-vBounds.getX(), -vBounds.getY());
    vShift.concatenate(vTransform);
    int vWidth = Math.max(1, (int) Math.round(vBounds.getWidth()));
    int vHeight = Math.max(1, (int) Math.round(vBounds.getHeight()));
    int vType = vSrc.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    BufferedImage vDst = new BufferedImage(vWidth, vHeight, vType);
    // A missing interpolation falls back to bilinear here, whereas JAI's scale and rotate default
    // to nearest-neighbour.
    AffineTransformOp vOp = new AffineTransformOp(vShift, vInterp != null ? vInterp.getAffineTransformType() : AffineTransformOp.TYPE_BILINEAR);
    BufferedImage vSrcRgb = vSrc;
    if (vSrc.getType() != vType) { // AffineTransformOp fails on some source types (3-byte BGR with bicubic...)
      vSrcRgb = new BufferedImage(vSrc.getWidth(), vSrc.getHeight(), vType);
      Graphics2D vG = vSrcRgb.createGraphics();
      vG.drawImage(vSrc, 0, 0, null);
      vG.dispose();
    }
    vOp.filter(vSrcRgb, vDst);
    return new RenderedOp(vDst);
  }

  public static RenderedOp create(String pOp, Object pSrc, Object pOut, Object pFormat, Object pParams) {
    if (!"encode".equalsIgnoreCase(pOp)) throw new IllegalArgumentException("Unsupported JAI operation: " + pOp);
    BufferedImage vImg = ((RenderedOp) pSrc).fImage;
    String vFormat = pFormat.toString().toLowerCase();
    if (vFormat.equals("jpg") || vFormat.equals("jpeg")) {
      // JPEG has no alpha channel.
      if (vImg.getColorModel().hasAlpha()) {
        BufferedImage vRgb = new BufferedImage(vImg.getWidth(), vImg.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D vG = vRgb.createGraphics();
        vG.drawImage(vImg, 0, 0, java.awt.Color.WHITE, null);
        vG.dispose();
        vImg = vRgb;
      }
      vFormat = "jpeg";
    }
    try {
      if (!ImageIO.write(vImg, vFormat, (OutputStream) pOut)) throw new IllegalArgumentException("Unsupported output format: " + pFormat);
      ((OutputStream) pOut).flush();
    } catch (IOException e) {
      throw new IllegalArgumentException("Image encoding failed", e);
    }
    return (RenderedOp) pSrc;
  }
}
