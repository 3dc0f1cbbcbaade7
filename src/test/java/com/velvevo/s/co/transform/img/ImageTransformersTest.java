/*
 * Each test gets a fresh 200x100 black PNG in its own temporary folder. It then runs one image
 * transformer with parameters parsed from a query string and reads the result back with ImageIO.
 * For the props transformer, the XML text is checked instead.
 */
package com.velvevo.s.co.transform.img;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.jai.HTransformerScaleJai;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image family on a 200x100 PNG: properties (ImageInfo), scaling by rules through ImageMagick's convert,
 * a free ImageMagick command, scale with ImageMagick, scale with JAI (stand-in in stubs/).
 */
class ImageTransformersTest {

  @TempDir Path fDir;
  File fImg;

  @BeforeEach
  void makeImage() throws Exception {
    fImg = fDir.resolve("a.png").toFile();
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", fImg);
  }

  static HTransformParams params(String pQs) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString(pQs, "UTF-8");
  }

  /**
   * The result is {width, height}.
   */
  static int[] size(File pImg) throws Exception {
    BufferedImage vImg = ImageIO.read(pImg);
    return new int[] { vImg.getWidth(), vImg.getHeight() };
  }

  @Test
  void propsGiveSizeInPxAndCmAndMimeType() throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // At 100 dpi, 200 px is 2 inches, which is 5.08 cm, and 100 px is 2.54 cm.
    new HTransformerProps().hTransform(fImg, vOut, params("transform=imgProps&unit=cm&dpi=100"));
    String vXml = vOut.toString("UTF-8");
    assertTrue(vXml.contains("image/png"), vXml);
    assertTrue(vXml.contains(">5.08<") && vXml.contains(">2.54<"), vXml);
    // bytes that are no image give no props
    File vText = fDir.resolve("t.png").toFile();
    Files.writeString(vText.toPath(), "not an image at all, some text that is long enough to skip over the first eighty bytes of it...");
    vOut.reset();
    new HTransformerProps().hTransform(vText, vOut, params("transform=imgProps"));
    // For text bytes nothing at all is written, not even an empty document.
    assertEquals("", vOut.toString("UTF-8"));
  }

  @Test
  void scaleByRulesWithConvertAndRejectsWhatIsNoImage() throws Exception {
    File vRes = fDir.resolve("r.png").toFile();
    HTransformerScale vScale = new HTransformerScale();
    // Bounding the width to 50 px keeps the 2:1 ratio, so the result is 50x25.
    vScale.hTransform(fImg, vRes, params("transform=imgScale&outType=PNG&sizeRules=Dim(minDpi'72' maxDpi'72' Bounds(unit'px' maxW'50'))"));
    assertArrayEquals(new int[] { 50, 25 }, size(vRes));
    File vText = fDir.resolve("t.txt").toFile();
    Files.writeString(vText.toPath(), "no image");
    // Text given as the source makes the transform throw rather than write an image.
    assertThrows(Exception.class, () -> vScale.hTransform(vText, fDir.resolve("r2.png").toFile(), params("transform=imgScale&outType=PNG")));
  }

  @Test
  void imageMagickRunsTheCommandOfItsParams() throws Exception {
    File vRes = fDir.resolve("r.png").toFile();
    HTransformParams vParams = params("transform=imageMagick&outType=PNG");
    // Two convert steps are chained through the temporary $tmp1: 200x100 fitted into 40x40 gives
    // 40x20, and the 90 degree rotation gives 20x40.
    vParams.hPut(HTransformerImageMagick.PARAM_COMMAND, "convert $src -resize '40x40' $tmp1 | convert $tmp1 -rotate 90 $dst");
    new HTransformerImageMagick().hTransform(fImg, vRes, vParams);
    assertArrayEquals(new int[] { 20, 40 }, size(vRes));
    HTransformParams vBad = params("transform=imageMagick&outType=PNG");
    vBad.hPut(HTransformerImageMagick.PARAM_COMMAND, "convert $src -resize 'unbalanced $dst");
    // The unbalanced quote makes the command fail, so the transform throws.
    assertThrows(Exception.class, () -> new HTransformerImageMagick().hTransform(fImg, vRes, vBad));
  }

  @Test
  void scaleMagickAndScaleJaiKeepWithinMaxWidth() throws Exception {
    File vRes = fDir.resolve("m.png").toFile();
    // A 200x100 image capped at 100 px wide gives 100x50, and the JAI scaler below must give the
    // same.
    new HTransformerScaleMagick().hTransform(fImg, vRes, params("transform=scaleMagick&type=PNG&maxWidth=100"));
    assertArrayEquals(new int[] { 100, 50 }, size(vRes));
    File vJai = fDir.resolve("j.png").toFile();
    new HTransformerScaleJai().hTransform(fImg, vJai, params("transform=scaleJai&type=PNG&maxWidth=100"));
    assertArrayEquals(new int[] { 100, 50 }, size(vJai));
  }
}
