/*
 * Checks the default MIME table in both directions, extension to type and type to extension,
 * including parsing URLs and content-type parameters. It also checks that a non-default extension
 * mapping does not replace an extension's default type.
 */
package eu.velvevo.commons.mime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MimeMgrTest {

  @Test
  void mimeAndExtensionAreFoundBothWays() {
    MimeMgr vMgr = MimeMgr.getDefaultMimeMgr();
    // The extension is taken from the last path segment, ignoring case and the query string. The
    // dot in "a.b" does not count.
    assertEquals("image/jpeg", vMgr.searchMimeFromUrl("http://host/a.b/car.JPG?v=1.2"));
    assertNull(vMgr.searchMimeFromUrl("http://host/a.b/car"));
    assertNull(vMgr.searchMimeFromExt("jpgx"));
    // Parameters after the semicolon are ignored, and "text/html" maps to "htm".
    assertEquals("htm", vMgr.searchExtFromContentType("text/html; charset=utf-8"));
    assertEquals("iso-8859-1", MimeMgr.extractCharsetFromContentType("text/html; charset=ISO-8859-1"));
  }

  @Test
  void aNonDefaultAssociationDoesNotHideTheDefault() {
    MimeMgr vMgr = new MimeMgr();
    vMgr.addEntry("xml", "text/xml", true);
    // "xsl" is also given text/xml as non-default, but "xml" stays the extension for text/xml. The
    // leading dot in ".xsl" is accepted on lookup.
    vMgr.addEntry("xsl", "text/xml", false);
    vMgr.addEntry("xsl", "application/xslt+xml", true);
    assertEquals("xml", vMgr.searchExtFromMime("text/xml"));
    assertEquals("application/xslt+xml", vMgr.searchMimeFromExt(".xsl"));
  }
}
