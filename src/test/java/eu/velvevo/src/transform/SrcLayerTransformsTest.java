/*
 * Reaches a running web app through the base class (sBase, send, get) and exercises transforms
 * asked by code in two ways: GetSrc with a transform parameter over HTTP, and a generator copying
 * a resource with a transform option into a destination folder. Both start from the same 40x30
 * PNG, built once, and check the size the transforms report or produce.
 */
package eu.velvevo.src.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.ge.generator.ant.AntGenerator;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The transformers of the webapp's &lt;transformSet&gt;, asked by code through the source layer (TransformMgr): GetSrc
 * transform= (a node), and a generation's resource copied with ;transform= (a stream).
 */
class SrcLayerTransformsTest extends WebAppTestBase {

  /**
   * PNG bytes shared by both tests, filled once before any test runs.
   */
  static byte[] sPng;

  @BeforeAll
  static void pngOf40x30() throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // A blank 40x30 RGB image is enough, since the checks only look at its width and height.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", vOut);
    sPng = vOut.toByteArray();
  }

  @Test
  void getSrcTransformsThePngByCodeAndRefusesAnUnknownCode() throws Exception {
    // nanoTime makes each run's workspace code distinct, so CreateWsp never meets one left by an
    // earlier run.
    String vWsp = "tfm" + System.nanoTime();
    assertEquals("200", send("POST", "/u/adminWspFs?cdaction=CreateWsp&createParams=(title'" + vWsp + "'code'" + vWsp + "')", "text/xml",
        "<wspType key='test' lang='fr' version='1.0' title='Test'/>".getBytes())[0]);
    assertEquals("200", send("POST", "/u/wspSrcFs?cdaction=PutSrc&param=" + vWsp + "&refUri=/a.png", "application/octet-stream", sPng)[0]);
    // The transform value is itself an encoded query: transform%3DimgProps decodes to
    // transform=imgProps, and %26 to & separating further options.
    String vGet = "/u/wspSrcFs?cdaction=GetSrc&param=" + vWsp + "&refUri=/a.png&format=stream&transform=";
    String[] vResp = get(vGet + "transform%3DimgProps");
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("<p cd=\"width\">40.0</p><p cd=\"height\">30.0</p>"), vResp[1]);
    // imgScale writes a file only: the result comes back as the answer's stream
    BufferedImage vScaled = ImageIO.read(new URL(sBase + vGet + "transform%3DimgScale%26outType%3DPNG%26sizeRules%3DSc(ratio'0.5')"));
    // ratio 0.5 halves the 40x30 image, giving 20 by 15.
    assertEquals(20, vScaled.getWidth());
    assertEquals(15, vScaled.getHeight());
    vResp = get(vGet + "transform%3DnoSuchTransform");
    // An unknown code answers 500 with "Transformation not found" in the body.
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("Transformation not found"), vResp[1]);
  }

  @Test
  void generationCopiesAResourceThroughItsTransform() throws Exception {
    // createTempDirectory under target gives a fresh folder each run, so earlier output can't
    // satisfy the checks.
    Path vDir = Files.createTempDirectory(Path.of("target"), "tfmgen").toAbsolutePath();
    Files.createDirectories(vDir.resolve("pub"));
    Files.createDirectories(vDir.resolve("dest"));
    Files.write(vDir.resolve("pub/a.png"), sPng);
    AntGenerator vGen = new AntGenerator();
    vGen.setPubRoot(FsMiniFactory.newNodeFromCanonicalFile(vDir.resolve("pub").toFile(), true));
    vGen.setDestRoot(FsMiniFactory.newNodeFromCanonicalFile(vDir.resolve("dest").toFile(), true));
    // initDestination must succeed before anything is copied into the destination root.
    assertTrue(vGen.initDestination());
    // The spec reads a.png from the pub root, applies imgProps and writes dest/a.xml; an empty
    // result means nothing was copied, and the generator's traces are shown on failure.
    assertFalse(vGen.copyXxxPath2DestUri("src=pub:a.png;dst=a.xml;transform=imgProps", null, null).isEmpty(), vGen.getTraces().toString());
    assertTrue(Files.readString(vDir.resolve("dest/a.xml")).contains("<p cd=\"width\">40.0</p>"));
  }
}
