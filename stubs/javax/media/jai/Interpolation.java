/*
 * Stand-in for javax.media.jai.Interpolation of Java Advanced Imaging (not served by Maven Central).
 * Only the members the project calls: the interpolation kinds and getInstance(int); the kind is mapped to a
 * java.awt.image.AffineTransformOp interpolation type.
 */
package javax.media.jai;

import java.awt.image.AffineTransformOp;

public class Interpolation {
  public static final int INTERP_NEAREST = 0;
  public static final int INTERP_BILINEAR = 1;
  public static final int INTERP_BICUBIC = 2;
  public static final int INTERP_BICUBIC_2 = 3;

  private final int fKind;

  private Interpolation(int pKind) {
    fKind = pKind;
  }

  public static Interpolation getInstance(int pKind) {
    if (pKind < INTERP_NEAREST || pKind > INTERP_BICUBIC_2) throw new IllegalArgumentException("Unknown interpolation: " + pKind);
    return new Interpolation(pKind);
  }

  /** AffineTransformOp type of this interpolation (not a JAI member). */
  int getAffineTransformType() {
    switch (fKind) {
    case INTERP_NEAREST:
      return AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
    case INTERP_BILINEAR:
      return AffineTransformOp.TYPE_BILINEAR;
    // INTERP_BICUBIC_2 also lands here: unlike JAI's two bicubic kernels, both give the same
    // result in this stub.
    default:
      return AffineTransformOp.TYPE_BICUBIC;
    }
  }
}
