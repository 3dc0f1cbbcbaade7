/*
 * Renders a fixed 120x60 px SVG with a red square through HTransformerSvg, reading it from an
 * in-memory stream. The result is checked by reading the PNG back with ImageIO. A second test
 * swaps the units to picas with default parameters.
 */
package com.velvevo.s.co.transform.svg;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An SVG drawing rendered to PNG at a given scale and within a maximum width (Batik); bytes that are no SVG fail. */
class HTransformerSvgTest {

  /**
   * The red 60x60 square fills the left half of the 120x60 drawing.
   */
  static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='120px' height='60px'><rect x='0' y='0' width='60' height='60' fill='red'/></svg>";

  static ByteArrayInputStream in(String pText) {
    return new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void rendersScaledAndBoundedPng(@TempDir Path pDir) throws Exception {
    File vRes = pDir.resolve("a.png").toFile();
    // Scale 2 gives 240x120, which the 200 px maximum width brings down to 200x100 with the same
    // ratio.
    new HTransformerSvg().hTransform(in(SVG), vRes, HTransformParams.hNewParamsTransformByQueryString("transform=svg&scale=2&maxWidth=200", "UTF-8"));
    BufferedImage vImg = ImageIO.read(vRes);
    assertEquals(200, vImg.getWidth());
    assertEquals(100, vImg.getHeight());
    // After scaling, the square covers x from 0 to 99, so (10, 50) is opaque red in ARGB.
    assertEquals(0xFFFF0000, vImg.getRGB(10, 50));
    assertThrows(Exception.class, () -> new HTransformerSvg().hTransform(in("no svg"), pDir.resolve("b.png").toFile(), HTransformParams.hNewParamsTransformOfType("svg")));
  }

  @Test
  void widthInPicasIsASixthOfAnInch(@TempDir Path pDir) throws Exception {
    File vRes = pDir.resolve("pc.png").toFile(); // 10pc at 96 dpi: 160 px
    // 5pc high is 80 px; only the width is checked.
    new HTransformerSvg().hTransform(in(SVG.replace("120px", "10pc").replace("60px", "5pc")), vRes, HTransformParams.hNewParamsTransformOfType("svg"));
    assertEquals(160, ImageIO.read(vRes).getWidth());
  }
}
