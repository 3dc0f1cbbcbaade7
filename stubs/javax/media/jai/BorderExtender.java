/*
 * Stand-in for javax.media.jai.BorderExtender of Java Advanced Imaging (not served by Maven Central).
 * Only the members the project calls: BORDER_ZERO and createInstance(int). Samples outside the source are
 * zero (transparent or black), which is what java.awt.image.AffineTransformOp does.
 */
package javax.media.jai;

public class BorderExtender {
  public static final int BORDER_ZERO = 0;

  private BorderExtender() {
  }

  public static BorderExtender createInstance(int pType) {
    // JAI also builds copy, reflect and wrap extenders; here they throw.
    if (pType != BORDER_ZERO) throw new IllegalArgumentException("Only BORDER_ZERO is supported");
    return new BorderExtender();
  }
}
