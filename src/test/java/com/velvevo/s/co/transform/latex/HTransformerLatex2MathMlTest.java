/*
 * The mathMl helper runs HTransformerLatex2MathMl on a LaTeX string into a StringWriter. It strips
 * the XML declaration and the whitespace between tags, so that the expected MathML can be compared
 * as a single string. The image part runs HTransformerLatex2Img with a null source, the formula
 * being given by the content parameter. It covers PNG output, DIMS output and a formula that LaTeX
 * rejects.
 */
package com.velvevo.s.co.transform.latex;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LaTeX to MathML with the symbols of symbols.xml; LaTeX to an image through latex and dvipng (HTransformerLatex2Img). */
class HTransformerLatex2MathMlTest {

  static String mathMl(String pLatex) throws Exception {
    StringWriter vOut = new StringWriter();
    new HTransformerLatex2MathMl().hTransform(pLatex, vOut,
        HTransformParams.hNewParamsTransformByQueryString("transform=latex2mathml&omitXmlDeclaration=yes", "UTF-8"));
    // For example, "<mi>x</mi>\n  <mn>2</mn>" becomes "<mi>x</mi><mn>2</mn>".
    return vOut.toString().replaceAll("<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim();
  }

  @Test
  void formulaBecomesMathMl() throws Exception {
    // \frac gives mfrac, x^2 gives msup, \alpha gives α, \le gives ≤, \big( gives an mo sized 1.2,
    // and \sqrt gives msqrt.
    String vRes = mathMl("\\frac{x^2}{\\alpha} \\le \\big( \\sqrt{2}");
    assertTrue(vRes.startsWith("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mstyle fontfamily=\"serif\">"), vRes);
    assertTrue(vRes.contains("<mfrac><mrow><mrow><msup><mi>x</mi><mn>2</mn></msup></mrow></mrow><mrow><mi>\u03b1</mi></mrow></mfrac>"
        + "<mo>\u2264</mo><mo maxsize=\"1.2\" minsize=\"1.2\">(</mo><msqrt><mrow><mn>2</mn></mrow></msqrt>"), vRes);
  }

  @Test
  void missingArgumentIsShownAsTheCommand() throws Exception {
    // \frac with only its first argument is written as the command name inside an mo.
    assertTrue(mathMl("\\frac{a}").contains("<mstyle fontfamily=\"serif\"><mo>\\frac</mo></mstyle>"));
  }

  @Test
  void latexFormulaIsDrawnByLatexAndDvipng(@TempDir Path pDir) throws Exception {
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=latex2img&content=" + URLEncoder.encode("\\frac{a}{b}", "UTF-8"), "UTF-8");
    File vPng = pDir.resolve("formula.png").toFile();
    new HTransformerLatex2Img().hTransform(null, vPng, vParams);
    BufferedImage vImg = ImageIO.read(vPng);
    assertTrue(vImg.getHeight() > 2 * vImg.getWidth(), vImg.getWidth() + "x" + vImg.getHeight()); // a over b at 300 dpi
    ByteArrayOutputStream vDims = new ByteArrayOutputStream();
    new HTransformerLatex2Img().hTransform(null, vDims, HTransformParams.hNewParamsTransformByQueryString("transform=latex2img&outType=DIMS&content="
        + URLEncoder.encode("\\frac{a}{b}", "UTF-8") + "&outRules=" + URLEncoder.encode("Str(pattern'!hpx')", "UTF-8"), "UTF-8"));
    // The pattern "!hpx" asks for the height in pixels, which must match the drawn PNG to within 1
    // px.
    assertEquals(vImg.getHeight(), Float.parseFloat(vDims.toString()), 1);
    File vBad = pDir.resolve("bad.png").toFile(); // LaTeX stops on the error: the transform fails, no image
    assertThrows(Exception.class, () -> new HTransformerLatex2Img().hTransform(null, vBad,
        HTransformParams.hNewParamsTransformByQueryString("transform=latex2img&content=%5Cfrac%7Ba", "UTF-8")));
    assertFalse(vBad.exists());
  }
}
