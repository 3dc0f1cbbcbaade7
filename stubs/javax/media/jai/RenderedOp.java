/*
 * Stand-in for javax.media.jai.RenderedOp of Java Advanced Imaging (not served by Maven Central): the result
 * of a JAI.create operation, computed at once as a java.awt.image.BufferedImage. Only the members the project
 * calls: getWidth() and getHeight().
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {
  final BufferedImage fImage;

  RenderedOp(BufferedImage pImage) {
    fImage = pImage;
  }

  public int getWidth() {
    return fImage.getWidth();
  }

  public int getHeight() {
    return fImage.getHeight();
  }
}
