/*
 * Runs in the started application and checks office transformers that reach the office through
 * OoBootstrap instead of the socket pool, looking each one up by its registered code. A drawing
 * built with OfficeTransformersAtStartTest.od is exported to PNG and its page size read, a flat
 * text document's empty table of contents is filled, and a document whose name holds a hash and a
 * space is updated. Each result is checked by opening the written file: the image's proportions, a
 * regex over the properties text, or content.xml inside the saved package.
 */
package com.velvevo.s.oo.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The office transformers of the started program that reach LibreOffice through OoBootstrap (an office of their own over a
 * named pipe; the JVM needs -Djava.library.path=/usr/lib/libreoffice/program for jpipe): odg2png exports a drawing,
 * odtUpdate updates a document's table of contents, od2props reads a drawing's page sizes.
 */
class OoBootstrapTransformersTest extends WebAppTestBase {

  @Test
  void drawingIsExportedDocumentUpdatedAndSizesRead(@TempDir Path pDir) throws Exception {
    // A 200 from ping shows the application is running before the manager is used.
    assertEquals("200", get("/u/ping?cdaction=Ping")[0]);
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    // Reuses the package helper of the other office test to build a drawing of one 4 x 2 cm
    // rectangle.
    File vOdg = OfficeTransformersAtStartTest.od(pDir.resolve("bootstrap.odg").toFile(), "graphics", "drawing", "<draw:page draw:name='p'>"
        + "<draw:rect svg:x='2cm' svg:y='2cm' svg:width='4cm' svg:height='2cm'/></draw:page>"); // 4 x 2 cm

    HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("odg2png");
    // The transformer must report .png before it exports.
    assertEquals(".png", vMgr.hGetTransformer(vParams).hGetFileExtension(vParams));
    File vPng = pDir.resolve("bootstrap.png").toFile();
    vMgr.hGetTransformer(vParams).hTransform(vOdg, vPng, vParams);
    BufferedImage vImg = ImageIO.read(vPng); // page = the drawing + 0.15 mm margins: 4.03 x 2.03 cm
    // Only the aspect ratio is checked, since the pixel size depends on the export resolution:
    // 4030 / 2030 ≈ 1.985, within 0.05.
    assertEquals(4030.0 / 2030, (double) vImg.getWidth() / vImg.getHeight(), 0.05, vImg.getWidth() + "x" + vImg.getHeight());

    vParams = HTransformParams.hNewParamsTransformOfType("od2props");
    StringWriter vProps = new StringWriter();
    vMgr.hGetTransformer(vParams).hTransform(vOdg, vProps, vParams);
    // Single quotes become double, so the pattern matches either quoting; sizes are in hundredths
    // of a millimetre, so the 4 x 2 cm page reads 4000 x 2000, without the margin the PNG showed.
    assertTrue(vProps.toString().replace('\'', '"').matches("(?s).*<ODG>\\s*<page width=\"4000\" height=\"2000\"\\s*/>\\s*</ODG>.*"), vProps.toString());

    Path vOdt = pDir.resolve("bootstrap.fodt"); // a table of contents still empty, and one heading
    // The index-body starts empty, so the heading text can appear inside it only if the table of
    // contents was regenerated.
    Files.writeString(vOdt, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.text\">"
        + "<office:body><office:text><text:table-of-content text:name=\"toc\"><text:table-of-content-source text:outline-level=\"3\">"
        + "<text:table-of-content-entry-template text:outline-level=\"1\"><text:index-entry-text/></text:table-of-content-entry-template>"
        + "</text:table-of-content-source><text:index-body/></text:table-of-content><text:h text:outline-level=\"1\">bootstrap titre</text:h>"
        + "</office:text></office:body></office:document>");
    vParams = HTransformParams.hNewParamsTransformOfType("odtUpdate");
    File vUpdated = pDir.resolve("bootstrap-up.odt").toFile();
    vMgr.hGetTransformer(vParams).hTransform(vOdt.toFile(), vUpdated, vParams);
    String vBody;
    try (ZipFile vZip = new ZipFile(vUpdated)) { // stored in the office's own format: a package
      vBody = new String(vZip.getInputStream(vZip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
    }
    // (?s) lets .* run across the line breaks of the saved XML, and the heading must fall between
    // the index-body tags.
    assertTrue(vBody.matches("(?s).*<text:index-body>.*bootstrap titre.*</text:index-body>.*"), vBody);
  }

  @Test
  void textDocumentNamedWithAHashIsUpdated(@TempDir Path pDir) throws Exception {
    assertEquals("200", get("/u/ping?cdaction=Ping")[0]);
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    // A # would start a fragment if the path were written into a URL unescaped; the space is
    // another character that a URL must escape.
    Path vOdt = pDir.resolve("notes #2.fodt");
    Files.writeString(vOdt, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.text\">"
        + "<office:body><office:text><text:p>notes</text:p></office:text></office:body></office:document>");
    HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("odtUpdate");
    // The output name carries the same # and space.
    File vUpdated = pDir.resolve("notes #2.odt").toFile();
    vMgr.hGetTransformer(vParams).hTransform(vOdt.toFile(), vUpdated, vParams);
    try (ZipFile vZip = new ZipFile(vUpdated)) { // the document itself, stored under its own name
      // Reading content.xml shows that the output is a package holding this document's text.
      assertTrue(new String(vZip.getInputStream(vZip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8).contains("notes"));
    }
  }
}
