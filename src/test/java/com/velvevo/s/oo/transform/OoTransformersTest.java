/*
 * Tests the UNO office transformers directly, without the web application. Before all tests, a
 * connection on a free local port is added to the shared pool; after them, the pool is closed. The
 * tests export a flat text document through a filter, turn MathML into a formula package and
 * render it at two scales, refuse a file that is not a package, and check how a pool retries a
 * connection whose check failed. That last test builds a pool of its own, so it does not touch the
 * shared connection.
 */
package com.velvevo.s.oo.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.oo.HTransformerOo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The office transformers through UNO to a headless LibreOffice on localhost, started by OoConnection itself (socket mode,
 * own profile under target/): a text document exported by filter, a MathML formula made into an OpenDocument formula then
 * rendered to PNG through the FormulaInDrawMaster.odg master.
 */
class OoTransformersTest {

  /**
   * Shared by the whole class and set once in connection().
   */
  static OoConnection sCon;

  @BeforeAll
  static void connection() throws Exception {
    int vPort;
    // Binding port 0 lets the system pick a free port; the socket is closed again so the office
    // can take that port.
    try (ServerSocket vFree = new ServerSocket(0)) {
      vPort = vFree.getLocalPort();
    }
    // The shared pool creates the connection, which is configured before it joins the pool.
    sCon = (OoConnection) OoConnectionPool.get().createConnection();
    sCon.setHost("localhost");
    sCon.setPort(vPort);
    sCon.setHeadless(true);
    // The profile path is given as the file URI of an absolute path under target/.
    sCon.setProfilePath(new File("target/oo-transformers-profile").getAbsoluteFile().toURI().toString());
    OoConnectionPool.get().addConnectionToPool(sCon);
  }

  @AfterAll
  static void stopOffice() {
    OoConnectionPool.get().close();
  }

  static HTransformParams params(String pQuery) throws Exception {
    // Every query starts with transform=oo, and callers append further parameters, each starting
    // with &.
    return HTransformParams.hNewParamsTransformByQueryString("transform=oo" + pQuery, "UTF-8");
  }

  @Test
  void defaultSubTransformerExportsADocumentByFilter(@TempDir Path pDir) throws Exception {
    Path vSrc = pDir.resolve("text.fodt");
    Files.writeString(vSrc, ("<?xml version='1.0' encoding='UTF-8'?><office:document xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
        + " xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0' office:version='1.2' office:mimetype='application/vnd.oasis.opendocument.text'>"
        + "<office:body><office:text><text:p>Premier paragraphe</text:p><text:p>text fin</text:p></office:text></office:body></office:document>")
        .replace('\'', '"')); // the office detects a flat document by its root written with double quotes
    HTransformerOo vTr = new HTransformerOo(); // its default sub-transformer: TransformerExport
    // The filter named Text gives the plain-text file compared below.
    vTr.wSetProperty("filterName", "Text");
    File vRes = pDir.resolve("text.txt").toFile();
    vTr.hTransform(vSrc.toFile(), vRes, params(""));
    // A byte-order mark and carriage returns are stripped and the ends trimmed, so only the two
    // paragraphs and their newline are compared.
    assertEquals("Premier paragraphe\ntext fin", Files.readString(vRes.toPath(), StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r", "").trim());
  }

  @Test
  void mathMlFormulaIsRenderedToAnImageOfItsSize(@TempDir Path pDir) throws Exception {
    Path vMml = pDir.resolve("f.mml");
    Files.writeString(vMml, "<math xmlns='http://www.w3.org/1998/Math/MathML'><mfrac><mi>a</mi><mi>b</mi></mfrac></math>");
    File vOdf = pDir.resolve("f.odf").toFile();
    // First step: the MathML becomes an OpenDocument formula package, the input of the renders
    // below.
    new TransformerMml2Odf().hTransform(vMml.toFile(), vOdf, params(""));
    try (java.util.zip.ZipFile vZip = new java.util.zip.ZipFile(vOdf)) {
      assertEquals("mimetype", vZip.entries().nextElement().getName()); // the first entry, as OpenDocument requires
    }
    File vPng = pDir.resolve("f.png").toFile();
    new TransformerOdf2Img().hTransform(vOdf, vPng, params(""));
    BufferedImage vImg = ImageIO.read(vPng);
    assertTrue(vImg.getHeight() > 2 * vImg.getWidth(), vImg.getWidth() + "x" + vImg.getHeight()); // a over b: a tall, narrow fraction
    File vPng2 = pDir.resolve("f2.png").toFile();
    // A second render at 96 dpi with ratio 2 must double both sides of the first image, within 3
    // px.
    new TransformerOdf2Img().hTransform(vOdf, vPng2, params("&sizeRules=" + URLEncoder.encode("Dim(minDpi'96' maxDpi'96' Sc(ratio'2'))", "UTF-8")));
    BufferedImage vImg2 = ImageIO.read(vPng2);
    assertEquals(2 * vImg.getHeight(), vImg2.getHeight(), 3);
    assertEquals(2 * vImg.getWidth(), vImg2.getWidth(), 3);
  }

  @Test
  void bytesThatAreNoFormulaPackageAreRefused(@TempDir Path pDir) throws Exception {
    Path vBad = pDir.resolve("bad.odf");
    Files.writeString(vBad, "no formula");
    File vPng = pDir.resolve("bad.png").toFile();
    assertThrows(Exception.class, () -> new TransformerOdf2Img().hTransform(vBad.toFile(), vPng, params("")));
    // A refused input must leave no partial PNG behind.
    assertFalse(vPng.exists());
  }

  @Test
  void failedConnectionIsTakenAgainAfterItsReCheckInterval() {
    // A fresh pool, separate from the shared one, so this stub connection never meets a real
    // office.
    OoConnectionPool vPool = new OoConnectionPool();
    OoConnection vCon = new OoConnection() { // its office fails the first check, then answers
      int fChecks = 0;
      @Override
      public void checkConnection() throws Exception {
        // The first call fails and counts itself; every later call succeeds.
        if (fChecks++ == 0) throw new Exception("office down");
      }
    };
    // 300 ms must pass before a failed connection is checked again.
    vCon.setReCheckInterval(300);
    vPool.addConnectionToPool(vCon);
    // The pool's only connection fails its check, so none can be handed out.
    assertThrows(Exception.class, vPool::getConnection);
    // The second request must wait out the 300 ms interval, check again and get the same
    // connection; the 5-second limit ends the test if it waits for good.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertSame(vCon, vPool.getConnection()));
    vPool.releaseConnection(vCon);
    assertEquals(1, vPool.fPool.size() + vPool.fPoolFailed.size()); // in the pool only, not in the failed list too
  }
}
