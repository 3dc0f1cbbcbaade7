/*
 * Runs inside the started web application and checks, through its transformer manager, that the
 * office transformers are registered and work end to end against a real office listening on port
 * 8100. One test converts a flat text document, measures a drawing under two transformer codes,
 * renders a formula and a sheet to PNG, then closes the connection pool and waits until the port
 * stops listening. The other test sends an ant task to the batch servlet and checks the PDF it
 * writes. Sample documents are built on the fly, as flat XML or as small zip packages made by od.
 */
package com.velvevo.s.oo.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.oo.HTransformerOo;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started program registers the office transformers of initApp.xml and the office connection of its
 * &lt;ooConnectionPool&gt; (socket localhost:8100, headless, profile under target/): od2txt converts a document
 * and odg2img measures a drawing through the LibreOffice that the pool launches (od2img the same, by the package type),
 * mml2png draws a MathML formula and ods2png a sheet, and the pool's close ends that office.
 */
class OfficeTransformersAtStartTest extends WebAppTestBase {

  /**
   * True when anything accepts a TCP connection on localhost:8100; any failure to connect counts
   * as not listening, and the probe socket is closed at once.
   */
  static boolean listening() {
    try (Socket vSocket = new Socket("localhost", 8100)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Writes a minimal OpenDocument package into pFile: mimetype, a content.xml whose body element
   * pBody holds pContent, and a manifest naming both. pType completes the media type, so graphics
   * gives application/vnd.oasis.opendocument.graphics. Returns pFile so a call can be used inline;
   * the other office test uses it too.
   */
  static File od(File pFile, String pType, String pBody, String pContent) throws Exception {
    try (ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(pFile))) {
      String vMime = "application/vnd.oasis.opendocument." + pType;
      // Entry names and their contents alternate in one array, which is read in pairs below.
      String[] vEntries = { "mimetype", vMime, "content.xml", "<office:document-content xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
          + " xmlns:draw='urn:oasis:names:tc:opendocument:xmlns:drawing:1.0' xmlns:svg='urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0'"
          + " xmlns:table='urn:oasis:names:tc:opendocument:xmlns:table:1.0' xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'"
          + " office:version='1.2'><office:body><office:" + pBody + ">" + pContent + "</office:" + pBody + "></office:body></office:document-content>",
          "META-INF/manifest.xml", "<manifest:manifest xmlns:manifest='urn:oasis:names:tc:opendocument:xmlns:manifest:1.0'><manifest:file-entry manifest:full-path='/'"
          + " manifest:media-type='" + vMime + "'/><manifest:file-entry manifest:full-path='content.xml' manifest:media-type='text/xml'/></manifest:manifest>" };
      // Pairs are written in array order, so mimetype is the first entry; the default deflate
      // method is left unchanged.
      for (int i = 0; i < vEntries.length; i += 2) {
        vZip.putNextEntry(new ZipEntry(vEntries[i]));
        vZip.write(vEntries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return pFile;
  }

  @Test
  void registeredOfficeTransformersRunAndTheOfficeEndsWithThePool(@TempDir Path pDir) throws Exception {
    // A 200 from ping shows the application is up before its transformer manager is fetched.
    assertEquals("200", get("/u/ping?cdaction=Ping")[0]);
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    // Each of these codes must resolve to the UNO-based HTransformerOo, as registered at start.
    for (String vCode : new String[] { "od2pdf", "odg2img", "odf2img", "mml2odf" })
      assertTrue(vMgr.hGetTransformer(HTransformParams.hNewParamsTransformOfType(vCode)) instanceof HTransformerOo, vCode);

    Path vSrc = pDir.resolve("pool.fodt");
    // A flat XML text document, so it needs no package; the é checks that non-ASCII text survives
    // the conversion.
    Files.writeString(vSrc, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.text\">"
        + "<office:body><office:text><text:p>pool début</text:p><text:p>fin</text:p></office:text></office:body></office:document>");
    HTransformParams vParams = HTransformParams.hNewParamsTransformOfType("od2txt");
    IHTransformer vTr = vMgr.hGetTransformer(vParams);
    assertEquals(".txt", vTr.hGetFileExtension(vParams));
    File vRes = pDir.resolve("pool.txt").toFile();
    vTr.hTransform(vSrc.toFile(), vRes, vParams);
    // A byte-order mark and carriage returns are removed and the ends trimmed, leaving only the
    // two paragraphs and the line break between them.
    assertEquals("pool début\nfin", Files.readString(vRes.toPath(), StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r", "").trim());

    File vOdg = od(pDir.resolve("pool.odg").toFile(), "graphics", "drawing", "<draw:page draw:name='p'>" // a 4 x 2 cm rectangle
        + "<draw:rect svg:x='2cm' svg:y='2cm' svg:width='4cm' svg:height='2cm'/></draw:page>");
    // outType=DIMS asks for dimensions instead of an image; sizeRules fixes 96 dpi at ratio 1, and
    // outRules formats width and height in pixels, separated by a space.
    String vQs = "&outType=DIMS&sizeRules=" + URLEncoder.encode("Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))", "UTF-8")
        + "&outRules=" + URLEncoder.encode("Str(pattern'$wpx $hpx')", "UTF-8");
    vParams = HTransformParams.hNewParamsTransformByQueryString("transform=odg2img" + vQs, "UTF-8");
    StringWriter vDims = new StringWriter();
    vMgr.hGetTransformer(vParams).hTransform(vOdg, vDims, vParams);
    // 4 cm at 96 dpi is 4 / 2.54 × 96 ≈ 151.2 px and 2 cm ≈ 75.6 px, hence 151 and 76, each
    // checked within 2 px.
    String[] vWH = vDims.toString().trim().split(" ");
    assertEquals(151, Integer.parseInt(vWH[0]), 2, vDims.toString()); // 4 x 2 cm at 96 dpi
    assertEquals(76, Integer.parseInt(vWH[1]), 2, vDims.toString());
    vParams = HTransformParams.hNewParamsTransformByQueryString("transform=od2img" + vQs, "UTF-8"); // TransformerOd2Img: by the package's type
    StringWriter vDims2 = new StringWriter();
    vMgr.hGetTransformer(vParams).hTransform(vOdg, vDims2, vParams);
    // Both codes must print the same text, which shows that od2img took the drawing path for a
    // graphics package.
    assertEquals(vDims.toString(), vDims2.toString());

    Path vMml = pDir.resolve("formula.mml"); // mml2png: TransformerExportOdfViaDraw from MathML
    Files.writeString(vMml, "<math xmlns='http://www.w3.org/1998/Math/MathML'><mfrac><mi>a</mi><mi>b</mi></mfrac></math>");
    vParams = HTransformParams.hNewParamsTransformOfType("mml2png");
    // The MIME type is read from the transformer before any conversion runs.
    assertEquals("image/png", vMgr.hGetTransformer(vParams).hGetMimeType(vParams));
    File vPng = pDir.resolve("formula.png").toFile();
    vMgr.hGetTransformer(vParams).hTransform(vMml.toFile(), vPng, vParams);
    BufferedImage vImg = ImageIO.read(vPng);
    assertTrue(vImg.getHeight() > 3 * vImg.getWidth() / 2, vImg.getWidth() + "x" + vImg.getHeight()); // a over b

    File vOds = od(pDir.resolve("sheet.ods").toFile(), "spreadsheet", "spreadsheet", "<table:table table:name='t'><table:table-row>" // ods2png
        + "<table:table-cell office:value-type='string'><text:p>cell</text:p></table:table-cell></table:table-row></table:table>");
    vParams = HTransformParams.hNewParamsTransformOfType("ods2png");
    File vPng2 = pDir.resolve("sheet.png").toFile();
    vMgr.hGetTransformer(vParams).hTransform(vOds, vPng2, vParams);
    vImg = ImageIO.read(vPng2);
    assertTrue(vImg.getWidth() > 2 * vImg.getHeight(), vImg.getWidth() + "x" + vImg.getHeight()); // one wide cell
    // The office is still up after the conversions, so the close below can be observed.
    assertTrue(listening());

    OoConnectionPool.get().close(); // also run by the pool's shutdown hook when the program ends
    // Polls up to 40 times at 250 ms, about 10 seconds in all, for the office to free the port.
    for (int i = 0; i < 40 && listening(); i++)
      Thread.sleep(250);
    assertFalse(listening(), "the office still listens on 8100");
  }

  @Test
  void od2pdfFromTheBatchWritesThePdfOfADocument(@TempDir Path pDir) throws Exception {
    Path vSrc = pDir.resolve("letter.fodt"); // the office's versionrc names no OOOBaseVersion
    Files.writeString(vSrc, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.text\">"
        + "<office:body><office:text><text:p>Lettre</text:p></office:text></office:body></office:document>");
    Path vPdf = pDir.resolve("letter.pdf");
    // Both paths go into single-quoted attributes as they are, so the temporary folder must not
    // contain a quote; the target runs one transform with od2pdf.
    String vTask = "<ant><project default='t'><target name='t'><transform src='" + vSrc + "' dst='" + vPdf + "' params='transform=od2pdf'/></target></project></ant>";
    // The task travels URL-encoded in the query, and the synchronous action lets the status and
    // the PDF be checked as soon as the response is back.
    String[] vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vTask, "UTF-8"));
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    // The first five bytes, decoded as ISO-8859-1 so that each byte is one char, must be the PDF
    // signature.
    assertEquals("%PDF-", new String(Files.readAllBytes(vPdf), 0, 5, StandardCharsets.ISO_8859_1));
  }
}
