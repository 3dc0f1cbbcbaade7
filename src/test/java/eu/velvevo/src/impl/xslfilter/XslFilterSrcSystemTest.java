/*
 * Declares an XSL-filter source system over a data folder, whose binding matches uris ending in
 * .xml. One stylesheet turns the foreign form into the sc form on read and the other turns sc back
 * into the foreign form on write; both are loaded from their own file-system source over an xsl
 * folder. The test reads, writes and re-reads nodes to check each direction, the pass-through of a
 * uri no binding matches, and the fallback for content the stylesheet can't parse.
 */
package eu.velvevo.src.impl.xslfilter;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class XslFilterSrcSystemTest {

  /**
   * Builds a one-template stylesheet that rewrites each pFrom element into a pTo element holding
   * its text value, so xsl("f", "sc") turns <f>x</f> into <sc>x</sc>.
   */
  static String xsl(String pFrom, String pTo) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='" + pFrom + "'><" + pTo
        + "><xsl:value-of select='.'/></" + pTo + "></xsl:template></xsl:stylesheet>";
  }

  /**
   * Reads the whole content of a node as UTF-8 text, closing the stream through
   * try-with-resources.
   */
  static String read(ISrcNode pNode) throws Exception {
    try(InputStream vIn = pNode.newInputStream(false)) {
      return new String(vIn.readAllBytes(), "UTF-8");
    }
  }

  @Test
  void loadedFilterTransformsMatchingNodesBothWays() throws Exception {
    Path vRoot = Path.of("target", "test-data", "xslfilter").toAbsolutePath();
    Files.createDirectories(vRoot.resolve("xsl"));
    Files.createDirectories(vRoot.resolve("data"));
    Files.writeString(vRoot.resolve("xsl/in.xsl"), xsl("f", "sc"));
    Files.writeString(vRoot.resolve("xsl/out.xsl"), xsl("sc", "f"));
    Files.writeString(vRoot.resolve("data/a.xml"), "<f>x</f>");
    Files.writeString(vRoot.resolve("data/b.txt"), "<f>raw</f>");
    Files.writeString(vRoot.resolve("data/bad.xml"), "<f>broken");
    // The string stops inside the path attribute, so each use appends a sub-folder plus the
    // closing quote and tag, as in vFs + "/xsl'/>".
    String vFs = "<source type='com.velvevo.src.fs.basic.FsBasicSystem$Loader' path='" + vRoot;
    ISrcSystemLoader vLoader = SrcSystemFactory.newGenericSourceSystemLoader(null, null);
    SAXParserFactory vF = SAXParserFactory.newInstance();
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    vLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader("<source type='" + XslFilterSrcSystemLoader.class.getName() + "'>"
        + "<binding><uriMatching regexp='.*\\.xml'/>"
        + "<xslForeign2Sc path='/in.xsl'>" + vFs + "/xsl'/></xslForeign2Sc>"
        + "<xslSc2Foreign path='/out.xsl'>" + vFs + "/xsl'/></xslSc2Foreign></binding>"
        + vFs + "/data'/></source>")));
    ISrcNode vStart = vLoader.getSrcSystem().getStartSrcNode();
    ISrcNode vA = vStart.findNodeByUri("/a.xml");
    // contains is used rather than equals so that anything the stylesheet writes around the
    // element, such as an XML declaration, does not fail the check.
    assertTrue(read(vA).contains("<sc>x</sc>"), read(vA));
    // a uri that no binding matches is read as it stands
    assertEquals("<f>raw</f>", read(vStart.findNodeByUri("/b.txt")));
    // written in the sc form, stored in the foreign form, read back in the sc form
    try(OutputStream vOut = vA.newOutputStream(false)) {
      vOut.write("<sc>y</sc>".getBytes("UTF-8"));
    }
    // The file on disk shows <f>y</f>, so the sc-to-foreign stylesheet ran on write before the
    // bytes were stored.
    assertTrue(Files.readString(vRoot.resolve("data/a.xml")).contains("<f>y</f>"));
    assertTrue(read(vA).contains("<sc>y</sc>"), read(vA));
    // a foreign content the stylesheet can't read is served as it stands (the failure is logged)
    assertEquals("<f>broken", read(vStart.findNodeByUri("/bad.xml")));
  }
}
