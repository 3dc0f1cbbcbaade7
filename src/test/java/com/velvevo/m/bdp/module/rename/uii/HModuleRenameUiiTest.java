/*
 * Checks that the refUri attributes of items follow copies, moves and exports when the item type
 * declares a rename module. fill creates a fresh folder workspace and uploads the type and three
 * items through PutSrc, with a.xml holding one absolute, one relative and one dangling reference.
 * The tests then copy, move or export through the services and read the references back with a
 * regex. Each test calls fill, so the tests share no workspace.
 */
package com.velvevo.m.bdp.module.rename.uii;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * A folder workspace whose item type declares its rename module (HModuleRenameUiiLoader) and its export module: the refUri
 * attributes of its items follow copies, moves and exports with links.
 */
class HModuleRenameUiiTest extends WebAppTestBase {

  /** The item type *.xml (unkonwnStream: its refUri paths are links, which an export rewrites). */
  static final String TYPE = "<itemType><bdp classSignature='doc'><enregistrement codeModule='save'/><identification codeModule='identif'/>"
      + "<renommage codeModule='rename'/></bdp><module type='com.velvevo.m.bdp.module.save.HModuleSaveLoader' code='save' unkonwnStream='true'/>"
      + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoader' code='identif' namePattern='.*\\.xml'/>"
      + "<module type='com.velvevo.m.bdp.module.rename.uii.HModuleRenameUiiLoader' code='rename'/>"
      + "<module type='eu.velvevo.facet.export.FacetExportLoader' code='export'/></itemType>";

  /** A workspace with the type, /top.xml, pDir/b.xml and pDir/a.xml, which refers to b.xml, ../top.xml and /nowhere.xml. */
  static String fill(String pDir) throws Exception {
    // The nanoTime suffix gives each call its own workspace code, so runs against the same server
    // do not collide.
    String vCode = "rename" + System.nanoTime();
    assertTrue(send("POST", "/u/adminWspFs?cdaction=CreateWsp&createParams=" + URLEncoder.encode("(title'r'code'" + vCode + "')", UTF_8), "text/xml",
        "<wspType key='test' lang='fr' version='1.0' title='T'/>".getBytes(UTF_8))[1].contains("status=\"ok\""));
    // The attribute namespace is read from a module instance, so the test follows whatever
    // namespace the module writes.
    String vNs = new HModuleRenameUii(null, "rename").fAttRefUiiNs;
    // The array holds URI and content pairs. /t/doc.ss.xml holds the item type, and a.xml refers
    // to b.xml absolutely, to /top.xml relatively and to an item that never exists.
    String[] vFiles = { "/t/doc.ss.xml", TYPE, "/top.xml", "<doc/>", pDir + "/b.xml", "<doc/>", pDir + "/a.xml", "<doc xmlns:r='" + vNs + "'><l r:refUri='"
        + pDir + "/b.xml'/><l r:refUri='../top.xml'/><l r:refUri='/nowhere.xml'/></doc>" };
    // The step of 2 walks the pairs, and each upload must answer 200.
    for (int i = 0; i < vFiles.length; i += 2) assertEquals("200", put(vCode, vFiles[i], vFiles[i + 1]));
    return vCode;
  }

  static String put(String pWsp, String pUri, String pContent) throws Exception {
    return send("POST", "/u/wspSrcFs?cdaction=PutSrc&param=" + pWsp + "&refUri=" + pUri, "text/xml", pContent.getBytes(UTF_8))[0];
  }

  static List<String> refUris(String pXml) {
    // The value is captured up to the next quote of either kind, and the results keep document
    // order, so lists can be compared position by position.
    return Pattern.compile("refUri=[\"']([^\"']*)").matcher(pXml).results().map(pRes -> pRes.group(1)).toList();
  }

  static List<String> refUris(String pWsp, String pUri) throws Exception {
    // format=stream asks for the stored file itself, whose text holds the refUri attributes.
    return refUris(get("/u/wspSrcFs?cdaction=GetSrc&param=" + pWsp + "&refUri=" + pUri + "&format=stream")[1]);
  }

  @Test
  void copiedAndMovedItemsReferToTheirNewPlaces() throws Exception {
    String vWsp = fill("/d1");
    // Both sources go in one tab-separated refUris parameter, so they are copied together and the
    // reference between them can follow.
    String vSrcs = "&refUris=" + URLEncoder.encode("/d1/a.xml\t/d1/b.xml", UTF_8);
    assertEquals("200", get("/u/wspSrcFs?cdaction=CopyTo&param=" + vWsp + "&refUri=/d2/sub" + vSrcs)[0]);
    // b.xml was copied too, so its absolute reference now points to the copy. From /d2/sub,
    // /top.xml is two levels up, so the relative path gains a "../". The missing item is left as
    // it was.
    assertEquals(List.of("/d2/sub/b.xml", "../../top.xml", "/nowhere.xml"), refUris(vWsp, "/d2/sub/a.xml"));
    // A copy leaves the original's references untouched.
    assertEquals(List.of("/d1/b.xml", "../top.xml", "/nowhere.xml"), refUris(vWsp, "/d1/a.xml"));
    assertEquals("200", get("/u/wspSrcFs?cdaction=MoveTo&param=" + vWsp + "&refUri=/d3" + vSrcs)[0]);
    // /d3 is one level deep, like /d1, so the relative path to /top.xml stays "../top.xml", while
    // the absolute one follows b.xml to /d3.
    assertEquals(List.of("/d3/b.xml", "../top.xml", "/nowhere.xml"), refUris(vWsp, "/d3/a.xml"));
  }

  @Test
  void exportWithRelativeLinksRewritesTheReferences() throws Exception {
    String vWsp = fill("/d3");
    // The export answers a zip stream. link=relative asks for references rewritten relative to
    // each exported file.
    try (InputStream vIn = new URL(sBase + "/u/exportFs?cdaction=Export&param=" + vWsp + "&refUris=%2Fd3&link=relative").openStream();
        ZipInputStream vZip = new ZipInputStream(vIn)) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) {
        if (vEntry.getName().equals("d3/a.xml")) {
          // Inside the zip, b.xml is a sibling and top.xml sits one level up. The missing absolute
          // item also becomes a path one level up.
          assertEquals(List.of("b.xml", "../top.xml", "../nowhere.xml"), refUris(new String(vZip.readAllBytes(), UTF_8)));
          // Returning as soon as the entry is checked leaves the fail below only for a zip without
          // it.
          return;
        }
      }
    }
    fail("no d3/a.xml in the export");
  }
}
