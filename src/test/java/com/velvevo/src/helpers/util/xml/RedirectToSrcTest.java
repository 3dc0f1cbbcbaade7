/*
 * Runs a Xalan transform whose stylesheet uses a redirect:write extension element bound to
 * RedirectToSrc, with a URI resolver built from the stylesheet's own source node. The main output
 * stays in the StringWriter. The redirected file lands in the source tree, resolved relative to
 * t.xsl.
 */
package com.velvevo.src.helpers.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.basic.FsBasicSystem;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;

/** redirect:write of a stylesheet whose URI resolver is a source node writes into the source tree, beside that node. */
class RedirectToSrcTest {

  @Test
  void redirectedOutputGoesIntoTheSourceTree() throws Exception {
    // The folder lives under the build's target folder, not a JUnit temp folder, so its files
    // outlive the run.
    Path vDir = Files.createDirectories(Path.of("target", "test-data", "redirect-to-src"));
    Files.writeString(vDir.resolve("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:redirect='xalan://" + RedirectToSrc.class.getName() + "' extension-element-prefixes='redirect'>"
        + "<xsl:template match='/'>main<redirect:write file='out/r.xml'><r><xsl:value-of select='count(//i)'/></r></redirect:write>"
        + "</xsl:template></xsl:stylesheet>");
    ISrcNode vXsl = new FsBasicSystem().initRoot(vDir.toAbsolutePath().toString()).getStartSrcNode().findNodeByUri("/t.xsl");
    Transformer vTr = new TransformerFactoryImpl().newTransformer(new StreamSource(vDir.resolve("t.xsl").toFile()));
    // The resolver is set from the node of t.xsl, which is what lets out/r.xml be placed beside
    // that node.
    vTr.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(vXsl, null));
    StringWriter vMain = new StringWriter();
    vTr.transform(new StreamSource(new StringReader("<a><i/><i/></a>")), new StreamResult(vMain));
    assertTrue(vMain.toString().endsWith("main"), vMain.toString());
    // The input has two i elements, so the redirected file holds <r>2</r>.
    assertTrue(Files.readString(vDir.resolve("out/r.xml")).contains("<r>2</r>"));
  }
}
