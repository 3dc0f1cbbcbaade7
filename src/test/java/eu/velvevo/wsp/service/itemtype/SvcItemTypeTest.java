package eu.velvevo.wsp.service.itemtype;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * itemTypeFs on a folder workspace whose type comes from a pack (test resources notePack): the pack's system space
 * /~notes holds note.ss.xml (its xul model overlaid by the workspace type) and broken.ss.xml, read as item types because
 * /~system/root.ss.xml is their type.
 */
class SvcItemTypeTest extends WebAppTestBase {

  static String sWsp;

  static String[] post(String pPathAndQuery, byte[] pBody) throws Exception {
    return send("POST", pPathAndQuery, "text/xml", pBody);
  }

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, UTF_8);
  }

  /** Installs the pack (zipped from the test resources) in reposFs and creates a workspace of its type. */
  @BeforeAll
  static void wspOfThePackType() throws Exception {
    // One unique name serves as the pack key given to InstallPack, as the workspace title and
    // code, and as the param of UninstallPack.
    sWsp = "notes" + System.nanoTime();
    String[] vResp = post("/u/adminPackFs?cdaction=InstallPack", packZip(SvcItemTypeTest.class, "notePack", sWsp));
    assertEquals("200", vResp[0], vResp[1]);
    // Success is judged on the answer body: it must hold no "Failed".
    vResp = get("/u/batchFs?cdaction=ExecuteSynchronous&task=" + enc("<createWsp><wspTypeDef key='noteType' lang='fr' version='1.0'/>"
        + "<createParams><o><s k='title'>" + sWsp + "</s><s k='code'>" + sWsp + "</s></o></createParams></createWsp>"));
    assertFalse(vResp[1].contains("Failed"), vResp[1]);
  }

  /** Uninstalled after: another install of a pack with the same res keys would not be the one found. */
  @AfterAll
  static void uninstallPack() throws Exception {
    assertEquals("200", get("/u/adminPackFs?cdaction=UninstallPack&param=" + sWsp)[0]);
  }

  @Test
  void typeOfThePackIsListedShownAndGivenToAnItem() throws Exception {
    String[] vResp = get("/u/itemTypeFs?cdaction=List&param=" + sWsp);
    assertEquals("200", vResp[0], vResp[1]);
    // The model listed is the one the workspace type overlays on the pack's note type.
    assertTrue(vResp[1].contains("<ss sgn=\"note\" pack=\"notePackage\" model=\"noteModel2\"/>"), vResp[1]);
    vResp = get("/u/itemTypeFs?cdaction=ShowState&param=" + enc(sWsp + "/~notes/note.ss.xml"));
    assertTrue(vResp[1].contains("status=\"1\"") && !vResp[1].contains("<problem"), vResp[1]);
    String vQuery = "&param=" + sWsp + "&refUri=" + enc("/a/n1.note");
    // A .note item whose root is note is given the pack's type.
    assertEquals("200", post("/u/wspSrcFs?cdaction=PutSrc" + vQuery, "<note>text</note>".getBytes(UTF_8))[0]);
    vResp = get("/u/wspSrcFs?cdaction=GetSrc&format=itemXml" + vQuery);
    assertTrue(vResp[1].contains("uriSs=\"/~notes/note.ss.xml\"") && vResp[1].contains("status=\"1\""), vResp[1]);
    // same name, another root element: not of the type
    assertEquals("200", post("/u/wspSrcFs?cdaction=PutSrc" + vQuery, "<other/>".getBytes(UTF_8))[0]);
    assertFalse(get("/u/wspSrcFs?cdaction=GetSrc&format=itemXml" + vQuery)[1].contains("uriSs="));
  }

  @Test
  void brokenTypeShowsItsProblemAndUnknownWorkspaceFails() throws Exception {
    // Both actions must report the compile failure of the broken type.
    String vParam = "&param=" + enc(sWsp + "/~notes/broken.ss.xml");
    for (String vAction : new String[] { "ShowState", "Compile" }) {
      String[] vResp = get("/u/itemTypeFs?cdaction=" + vAction + vParam);
      assertTrue(vResp[1].contains("status=\"-1\"") && vResp[1].contains("code=\"system.echecCompilation\""), vAction);
    }
    // A type that fails to compile is not listed.
    assertFalse(get("/u/itemTypeFs?cdaction=List&param=" + sWsp)[1].contains("brokenNote"));
    // A code that matches no workspace answers 500.
    assertEquals("500", get("/u/itemTypeFs?cdaction=List&param=noSuchWsp")[0]);
  }
}
