/*
 * Runs Jelly scripts that use the ZTag* tags under the ztags namespace and checks their output or
 * the files they write. run wraps a body in a j:jelly root with the j and z prefixes, writes it to
 * s.jelly under DIR, sets dir to DIR for paths inside the script and returns the text written to
 * XMLOutput.
 */
package com.velvevo.m.co.jelly;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.XMLOutput;
import org.junit.jupiter.api.Test;

/** The ZTag* Jelly tags run from a Jelly script. */
class ZTagsTest {

  static final Path DIR = Path.of("target", "test-data", "ztags-jelly").toAbsolutePath();

  static String run(String pBody, Object pAgent) throws Exception {
    JellyContext vCtx = new JellyContext();
    vCtx.registerTagLibrary("ztags", new TagLibrary() {
      {
        registerTag("parseXml", ZTagParseXml.class);
        registerTag("resultat", ZTagResultat.class);
        registerTag("zip", ZTagZip.class);
        registerTag("watermark", ZTagWatermark.class);
      }
    });
    vCtx.setVariable("dir", DIR.toString());
    // vAgent is set only when given; passing null lets a test reach a tag that needs it without
    // one.
    if(pAgent != null) vCtx.setVariable(ZTag.VAR_VAGENT, pAgent);
    // The same script file is overwritten by each run.
    Files.writeString(DIR.resolve("s.jelly"), "<j:jelly xmlns:j='jelly:core' xmlns:z='ztags'>" + pBody + "</j:jelly>");
    StringWriter vOut = new StringWriter();
    XMLOutput vXml = XMLOutput.createXMLOutput(vOut);
    vCtx.runScript(DIR.resolve("s.jelly").toFile(), vXml);
    vXml.flush();
    return vOut.toString();
  }

  @Test
  void parseZipWatermark() throws Exception {
    Files.createDirectories(DIR.resolve("in/sub"));
    Files.writeString(DIR.resolve("in/sub/a.txt"), "hello");
    // parseXml gets escaped XML in its attribute and must emit it as elements inside r; zip stores
    // the files under in with pathRoot p/q as prefix.
    String vOut = run("<r><z:parseXml xml='&lt;a x=\"1\"&gt;t&lt;/a&gt;'/></r>"
        + "<z:zip src='${dir}/in' dst='${dir}/out/t.zip' pathRoot='p/q'/>", null);
    // the parsed document's own startDocument reaches the output: an XML declaration stands inside
    vOut = vOut.replaceAll("<\\?xml[^>]*>\\s*", "");
    assertTrue(vOut.contains("<r><a x=\"1\">t</a></r>"), vOut);
    try(ZipFile vZip = new ZipFile(DIR.resolve("out/t.zip").toFile())) {
      assertEquals("hello", new String(vZip.getInputStream(vZip.getEntry("p/q/sub/a.txt")).readAllBytes()));
      // The directory sub also gets its own entry, with a trailing slash.
      assertNotNull(vZip.getEntry("p/q/sub/"));
    }

    // watermark every 2nd page of a 3-page pdf (page 1 is never marked)
    Path vPdf = DIR.resolve("w.pdf"), vImg = DIR.resolve("w.png");
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", vImg.toFile());
    Document vDoc = new Document();
    PdfWriter.getInstance(vDoc, new FileOutputStream(vPdf.toFile()));
    vDoc.open();
    // newPage comes before each page after the first, giving three pages.
    for(int i = 1; i <= 3; i++) { if(i > 1) vDoc.newPage(); vDoc.add(new Paragraph("page " + i)); }
    vDoc.close();
    run("<z:watermark pdf='${dir}/w.pdf' image='${dir}/w.png' frequence='2'/>", null);
    PdfReader vReader = new PdfReader(vPdf.toString());
    assertEquals(3, vReader.getNumberOfPages());
    // The cm operator with a 4 by 4 matrix appears where the 4x4 image is drawn; with frequence 2
    // only page 2 of three carries it.
    assertFalse(new String(vReader.getPageContent(1)).contains("4 0 0 4 0 0 cm"));
    assertTrue(new String(vReader.getPageContent(2)).contains("4 0 0 4 0 0 cm"), new String(vReader.getPageContent(2)));
    assertFalse(new String(vReader.getPageContent(3)).contains("4 0 0 4 0 0 cm"));

    // error paths: a wrong frequence; a reference to an agent without the context's vAgent
    assertThrows(JellyException.class, () -> run("<z:watermark pdf='${dir}/w.pdf' image='${dir}/w.png' frequence='x'/>", null));
    // an image that can't be read: the watermark fails and the pdf keeps its pages
    assertThrows(JellyException.class, () -> run("<z:watermark pdf='${dir}/w.pdf' image='${dir}/none.png' frequence='2'/>", null));
    assertEquals(3, new PdfReader(vPdf.toString()).getNumberOfPages());
    JellyException vE = assertThrows(JellyException.class, () -> run("<z:resultat refAgent='child'/>", null));
    // The tag class name may show in the cause or in the message, so either is accepted.
    assertTrue(String.valueOf(vE.getCause()).contains("ZTagResultat") || vE.getMessage().contains("ZTagResultat"), vE.toString());
  }
}
