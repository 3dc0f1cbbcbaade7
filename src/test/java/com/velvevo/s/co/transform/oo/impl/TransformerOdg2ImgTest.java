/*
 * Builds a minimal ODG zip by hand: a mimetype entry, a content.xml with one 4x2 cm rectangle, and
 * a manifest. It then adds a headless office connection to OoConnectionPool, on a free port and
 * with its own profile under target. TransformerOdg2Img runs twice, first writing the measured
 * size, then a half-scale PNG. The office desktop is terminated in finally, whether or not the
 * assertions pass.
 */
package com.velvevo.s.co.transform.oo.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A drawing measured and rendered through the DrawInDrawMaster.odg master by a headless LibreOffice that the pool starts. */
class TransformerOdg2ImgTest {

  /**
   * Each entry is closed before the next is put, and its text is written as UTF-8.
   */
  static void entry(ZipOutputStream pZip, String pName, String pText) throws Exception {
    pZip.putNextEntry(new ZipEntry(pName));
    pZip.write(pText.getBytes(StandardCharsets.UTF_8));
    pZip.closeEntry();
  }

  /**
   * The size rules are URL-encoded because they hold quotes and parentheses, while pMore is
   * appended as is, so it must already be query-string text starting with "&" or be empty.
   */
  static HTransformParams params(String pSizeRules, String pMore) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString("transform=odg2img&sizeRules=" + URLEncoder.encode(pSizeRules, "UTF-8") + pMore, "UTF-8");
  }

  @Test
  void drawingOf4By2cmIsMeasuredAndScaled(@TempDir Path pDir) throws Exception {
    File vOdg = pDir.resolve("drawing.odg").toFile();
    try (ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(vOdg))) {
      // ODF expects the mimetype entry first in the package.
      entry(vZip, "mimetype", "application/vnd.oasis.opendocument.graphics");
      entry(vZip, "content.xml", "<office:document-content xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
          + " xmlns:draw='urn:oasis:names:tc:opendocument:xmlns:drawing:1.0' xmlns:svg='urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0'"
          + " office:version='1.2'><office:body><office:drawing><draw:page draw:name='p'>"
          + "<draw:rect svg:x='2cm' svg:y='2cm' svg:width='4cm' svg:height='2cm'/></draw:page></office:drawing></office:body></office:document-content>");
      entry(vZip, "META-INF/manifest.xml", "<manifest:manifest xmlns:manifest='urn:oasis:names:tc:opendocument:xmlns:manifest:1.0'>"
          + "<manifest:file-entry manifest:full-path='/' manifest:media-type='application/vnd.oasis.opendocument.graphics'/>"
          + "<manifest:file-entry manifest:full-path='content.xml' manifest:media-type='text/xml'/></manifest:manifest>");
    }
    int vPort;
    // Binding port 0 yields a free port, and the socket is closed right away so the office can
    // listen on it.
    try (ServerSocket vFree = new ServerSocket(0)) {
      vPort = vFree.getLocalPort();
    }
    OoConnection vCon = (OoConnection) OoConnectionPool.get().createConnection();
    vCon.setHost("localhost");
    vCon.setPort(vPort);
    vCon.setHeadless(true);
    vCon.setProfilePath(new File("target/odg2img-oo-profile").getAbsoluteFile().toURI().toString());
    // Once added to the pool, this connection is the one the transformer below uses.
    OoConnectionPool.get().addConnectionToPool(vCon);
    try {
      File vDims = pDir.resolve("dims.txt").toFile();
      new TransformerOdg2Img().hTransform(vOdg, vDims, params("Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))", "&outType=DIMS&outRules=" + URLEncoder.encode("Str(pattern'$wpx,$hpx')", "UTF-8")));
      // 4 / 2.54 * 96 is 151.18 and 2 / 2.54 * 96 is 75.59, which round to 151 and 76.
      assertEquals("151,76", Files.readString(vDims.toPath()).trim()); // 4 x 2 cm at 96 dpi
      File vPng = pDir.resolve("half.png").toFile();
      new TransformerOdg2Img().hTransform(vOdg, vPng, params("Dim(minDpi'96' maxDpi'96' Sc(ratio'0.5'))", ""));
      BufferedImage vImg = ImageIO.read(vPng);
      assertEquals(76, vImg.getWidth(), 2);
      // A ratio of 0.5 halves 151x76 to about 76x38, with a 2 px tolerance for rounding.
      assertEquals(38, vImg.getHeight(), 2);
    } finally {
      try {
        // Ending the office here keeps a headless process from outliving the test.
        UnoRuntime.queryInterface(XDesktop.class, vCon.getComponentLoader()).terminate();
      } catch (Exception e) {
        // the bridge closes while the office ends
      }
    }
  }
}
