/*
 * Checks that a started web program has registered its start-up transformers in the default
 * HTransformerMgr, with their properties, and that they run. The first test looks transformers up
 * by type straight from the manager in this JVM and runs the image scaler on a generated PNG. The
 * other two tests write a source file into a temporary folder and run a transformer through an Ant
 * task sent to the batch service. They then read the file that task wrote.
 */
package com.velvevo.c.co.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.xml.HTransformerXsl;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started program (web.xml, initApp.xml read by HInitAppScenariSaxHandler) has the transformers of its
 * &lt;jeuTransformations&gt; in the default HTransformerMgr, with their properties, and they run.
 */
class TransformersAtStartTest extends WebAppTestBase {

  @Test
  void initAppRegistersTransformersWithTheirProperties(@TempDir Path pDir) throws Exception {
    // The ping must answer before the manager is read, so the program's start-up has run and the
    // manager holds the transformers of initApp.xml.
    assertEquals("200", get("/u/ping?cdaction=Ping")[0]);
    // The manager is reached with a null key, the default one, and each lookup builds params that
    // carry only a transform type.
    IHTransformer vXsl = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(HTransformParams.hNewParamsTransformOfType("xsl"));
    assertTrue(vXsl instanceof HTransformerXsl);
    // The mime type and extension asserted here come from the properties set on the xsl
    // transformer at start-up.
    assertEquals("text/html", vXsl.hGetMimeType(null));
    assertEquals(".html", vXsl.hGetFileExtension(null));
    // Comparing simple class names checks which implementation is registered without importing
    // those classes.
    assertEquals("TransformerFFmpeg2imgs", HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(HTransformParams.hNewParamsTransformOfType("ffmpeg2imgs")).getClass().getSimpleName());
    assertEquals("HTransformerLatex2Img", HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(HTransformParams.hNewParamsTransformOfType("latex2img")).getClass().getSimpleName());
    assertEquals("TransformerFreeFFmpeg", HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(HTransformParams.hNewParamsTransformOfType("freeFFmpeg")).getClass().getSimpleName());

    File vImg = pDir.resolve("a.png").toFile();
    // A black 200×100 PNG is enough, since only its dimensions matter.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", vImg);
    // The size rules fix the resolution at 72 dpi and bound the width to 50 px, and outType DIMS
    // asks for the dimensions as text formatted by outRules.
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(
        "transform=imgScale&outType=DIMS&sizeRules=Dim(minDpi'72' maxDpi'72' Bounds(unit'px' maxW'50'))&outRules=Str(pattern'$wpx x $hpx')", "UTF-8");
    StringWriter vOut = new StringWriter();
    HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams).hTransform(vImg, vOut, vParams);
    // Scaling 200×100 down to a maximum width of 50 keeps the 2:1 ratio, so the height becomes 25.
    assertEquals("50 x 25", vOut.toString().trim());
  }

  /** Runs the transformer of pParams on pSrc into pDst by an Ant task of the batch service. @return the batch's answer */
  static String transformByBatch(Path pSrc, Path pDst, String pParams) throws Exception {
    // The paths are placed unescaped inside single-quoted attributes, so they must not contain a
    // quote. The params get & escaped to &amp; because they sit inside an XML attribute.
    String vTask = "<ant><project default='t'><target name='t'><transform src='" + pSrc + "' dst='" + pDst + "' params='"
        + pParams.replace("&", "&amp;") + "'/></target></project></ant>";
    // get returns the HTTP status in [0] and the response body in [1]. The whole task document is
    // URL-encoded into one query parameter.
    String[] vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vTask, StandardCharsets.UTF_8));
    // A synchronous run reports its end state in the body, so a missing Finished status fails with
    // the body as the message.
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    return vResp[1];
  }

  @Test
  void xslOfInitAppWritesItsShippedStylesheetOutput(@TempDir Path pDir) throws Exception {
    // The source has an attribute and a nested element, so the stylesheet's attribute line and its
    // element line can both be checked.
    Path vSrc = Files.writeString(pDir.resolve("books.xml"), "<library city='Lyon'><book id='b1'><title>Germinal</title></book></library>");
    Path vDst = pDir.resolve("books.html");
    transformByBatch(vSrc, vDst, "transform=xsl");
    String vHtml = Files.readString(vDst, StandardCharsets.UTF_8);
    assertTrue(vHtml.contains("<title>library</title>"), vHtml); // WEB-INF/xsl/xml2html.xsl
    assertTrue(vHtml.contains("<i>city=Lyon</i>") && vHtml.contains("<b>title</b>: Germinal"), vHtml);
  }

  @Test
  void xmlOfInitAppReserializesTheFile(@TempDir Path pDir) throws Exception {
    // The source has an XML declaration, a double space and spaces around '=', and all of these
    // must go away in the reserialized output.
    Path vSrc = Files.writeString(pDir.resolve("a.xml"), "<?xml version='1.0'?><a  x = '1'><b>t</b></a>");
    Path vDst = pDir.resolve("b.xml");
    transformByBatch(vSrc, vDst, "transform=xml&indent=0&omitXmlDeclaration=yes");
    // indent=0 and omitXmlDeclaration=yes give a single line with no declaration, and the
    // attribute is written with double quotes.
    assertEquals("<a x=\"1\"><b>t</b></a>", Files.readString(vDst, StandardCharsets.UTF_8).trim());
  }
}
