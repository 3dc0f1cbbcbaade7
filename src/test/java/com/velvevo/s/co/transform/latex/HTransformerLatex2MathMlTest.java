package com.velvevo.s.co.transform.latex;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** LaTeX to MathML with the symbols of symbols.xml. */
class HTransformerLatex2MathMlTest {

  static String mathMl(String pLatex) throws Exception {
    StringWriter vOut = new StringWriter();
    new HTransformerLatex2MathMl().hTransform(pLatex, vOut,
        HTransformParams.hNewParamsTransformByQueryString("transform=latex2mathml&omitXmlDeclaration=yes", "UTF-8"));
    return vOut.toString().replaceAll("<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim();
  }

  @Test
  void formulaBecomesMathMl() throws Exception {
    String vRes = mathMl("\\frac{x^2}{\\alpha} \\le \\big( \\sqrt{2}");
    assertTrue(vRes.startsWith("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mstyle fontfamily=\"serif\">"), vRes);
    assertTrue(vRes.contains("<mfrac><mrow><mrow><msup><mi>x</mi><mn>2</mn></msup></mrow></mrow><mrow><mi>\u03b1</mi></mrow></mfrac>"
        + "<mo>\u2264</mo><mo maxsize=\"1.2\" minsize=\"1.2\">(</mo><msqrt><mrow><mn>2</mn></mrow></msqrt>"), vRes);
  }

  @Test
  void missingArgumentIsShownAsTheCommand() throws Exception {
    assertTrue(mathMl("\\frac{a}").contains("<mstyle fontfamily=\"serif\"><mo>\\frac</mo></mstyle>"));
  }
}
