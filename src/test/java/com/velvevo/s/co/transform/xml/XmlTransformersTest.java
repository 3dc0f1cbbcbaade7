/*
 * Runs three XML transformers on small in-memory inputs: an XSLT stylesheet loaded through a URL
 * property, no-break spaces before French punctuation, and the flattening of a document into its
 * text lines. Each test builds its parameters from a transform type or a query string and compares
 * the written output exactly.
 */
package com.velvevo.s.co.transform.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XSL stylesheet given by URL property, French punctuation spaces, and the full text of an XML document. */
class XmlTransformersTest {

  /**
   * Feeds the XML strings as UTF-8 bytes, the encoding the inputs are written in.
   */
  static ByteArrayInputStream in(String pXml) {
    return new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void xslAppliesTheStylesheetOfItsProperty(@TempDir Path pDir) throws Exception {
    Path vXsl = pDir.resolve("t.xsl");
    // Text output of count(//i): the document below has two i at the top and one inside b, so the
    // result is count=3.
    Files.writeString(vXsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/'>count=<xsl:value-of select='count(//i)'/></xsl:template></xsl:stylesheet>");
    HTransformerXsl vTr = new HTransformerXsl();
    vTr.wSetProperty("xsl", vXsl.toUri().toURL());
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vTr.hTransform(in("<a><i/><i/><b><i/></b></a>"), vOut, HTransformParams.hNewParamsTransformOfType("xsl"));
    assertEquals("count=3", vOut.toString("UTF-8"));
    // a stylesheet that does not compile leaves the transformer without one: it refuses to run
    Files.writeString(vXsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>");
    // A new transformer, so nothing compiled earlier by vTr can be used; the stylesheet file now
    // stops after an open template and is not well-formed.
    HTransformerXsl vBad = new HTransformerXsl();
    vBad.wSetProperty("xsl", vXsl.toUri().toURL());
    assertThrows(Exception.class, () -> vBad.hTransform(in("<a/>"), new ByteArrayOutputStream(), HTransformParams.hNewParamsTransformOfType("xsl")));
  }

  @Test
  void ponctuationPutsNoBreakSpacesAndDropsDoubleSpaces() throws Exception {
    StringWriter vOut = new StringWriter();
    // Expected: the spaces before :, ; and ? become U+00A0, the two spaces after the colon
    // collapse to one, and the space between 10 and euros turns no-break too.
    new HTransformerPonctuation().hTransform("Prix :  10 euros ; ok ?", vOut, HTransformParams.hNewParamsTransformByQueryString("transform=ponctuation&init=oui", "UTF-8"));
    assertEquals("Prix\u00a0: 10\u00a0euros\u00a0; ok\u00a0?", vOut.toString());
  }

  @Test
  void fullTextKeepsTextAndAttributesOneLineEach() throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The title attribute comes first, then the text nodes and the comment in document order, each
    // on its own line, with runs of spaces collapsed to one.
    new TransformerXml2FullText().hTransform(in("<doc title='Le  titre'><p>Un   texte  suivi</p><!--note--><p>fin</p></doc>"), vOut,
        HTransformParams.hNewParamsTransformOfType("xml2FullText"));
    // The bytes are decoded as UTF-16BE, the encoding this transformer is expected to write.
    assertEquals("Le titre\nUn texte suivi\nnote\nfin\n", vOut.toString("UTF-16BE"));
  }
}
