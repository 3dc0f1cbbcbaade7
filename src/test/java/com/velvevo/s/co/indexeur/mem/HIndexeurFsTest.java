/*
 * Runs an in-memory indexer that keeps its files in a temporary folder: tables, roles, raws (ids)
 * and links between raws, read back through requests and hSelectList. Each test builds its own
 * HIndexeurFs over the per-test folder, adds rows through the API or through the SAX handler, then
 * compares the selected ids. The last test reads while another thread writes, checking that stored
 * raws stay visible to every selection.
 */
package com.velvevo.s.co.indexeur.mem;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.indexeur.HRawSaxParser;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class HIndexeurFsTest {

  /**
   * JUnit gives each test a new empty directory, so no index state carries over from one test to
   * the next.
   */
  @TempDir
  File fDir;

  @Test
  void aNewFolderOpensAsAnEmptyIndex() throws Exception {
    // The folder is given with a trailing "/" as a path prefix; this is the only test that passes
    // false as the second argument.
    HIndexeurFs vIndexeur = new HIndexeurFs(fDir.getPath() + "/", false);
    IWTable vTable = vIndexeur.hGetOrCreateTable("presc");
    vIndexeur.hAddRaw(vTable, "p1");
    // A request with no restriction returns every raw of the table, here the single "p1".
    assertEquals(Arrays.asList("p1"), vIndexeur.hSelectList(vIndexeur.hCreateRequest(vTable)));
  }

  @Test
  void siblingRawsOfOneStreamAreIndexedApart() throws Exception {
    HIndexeurFs vIndexeur = new HIndexeurFs(fDir.getPath() + "/", true);
    IWTable vTable = vIndexeur.hGetOrCreateTable("presc");
    HRawSaxParser vHandler = new HRawSaxParser();
    // The handler gets the indexeur before parse is called, so the elements it reads are added to
    // this index.
    vHandler.hSetIndexeur(vIndexeur);
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // Two sibling presc elements in one stream must become two separate raws, expected as "p1"
    // then "p2".
    vFactory.newSAXParser().parse(new InputSource(new StringReader("<raws><presc action='creer' idligne='p1'/><presc action='creer' idligne='p2'/></raws>")), vHandler);
    assertEquals(Arrays.asList("p1", "p2"), vIndexeur.hSelectList(vIndexeur.hCreateRequest(vTable)));
  }

  @Test
  void aRawLinkedOnlyByItsSecondRoleIsRemoved() throws Exception {
    HIndexeurFs vIndexeur = new HIndexeurFs(fDir.getPath() + "/", true);
    IWTable vUniv = vIndexeur.hGetOrCreateTable("univ");
    IWTable vPresc = vIndexeur.hGetOrCreateTable("presc");
    vIndexeur.hGetOrCreateRole(vUniv, "contient", vPresc);
    // Two roles join the same pair of tables, and only the second one is used for the link below.
    IWRole vRole2 = vIndexeur.hGetOrCreateRole(vUniv, "utilise", vPresc);
    vIndexeur.hAddRaw(vUniv, "u1");
    vIndexeur.hAddRaw(vPresc, "p1");
    vIndexeur.hAddLink("u1", vRole2, "p1");
    // hRemoveRaw returns the count removed: 1, even though the raw's only link goes through the
    // second role.
    assertEquals(1, vIndexeur.hRemoveRaw(vPresc, "p1"));
    assertEquals(0, vIndexeur.hSelectList(vIndexeur.hCreateRequest(vPresc)).size());
  }

  @Test
  void anUnknownIdGivesNoRows() throws Exception {
    HIndexeurFs vIndexeur = new HIndexeurFs(fDir.getPath() + "/", true);
    IWTable vTable = vIndexeur.hGetOrCreateTable("presc");
    vIndexeur.hAddRaw(vTable, "p1");
    IWRequest vReq = vIndexeur.hCreateRequest(vTable);
    // Restricting to an id that was never added gives an empty list rather than an error.
    vReq.hRestrictId("p9");
    assertEquals(0, vIndexeur.hSelectList(vReq).size());
  }

  @Test
  void aSelectionWhileAnotherThreadAddsAndRemovesRawsSeesEveryStoredRaw() throws Exception {
    HIndexeurFs vIndexeur = new HIndexeurFs(fDir.getPath() + "/", true);
    IWTable vTable = vIndexeur.hGetOrCreateTable("presc");
    vIndexeur.hAddRaw(vTable, "b");
    vIndexeur.hAddRaw(vTable, "z");
    AtomicBoolean vStop = new AtomicBoolean();
    Thread vWriter = new Thread(() -> {
      try {
        while (!vStop.get()) {
          // The writer adds and removes "a" in a loop, so the table keeps changing while "b" and
          // "z" stay stored throughout.
          vIndexeur.hAddRaw(vTable, "a");
          vIndexeur.hRemoveRaw(vTable, "a");
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    vWriter.start();
    try {
      // Each of the 20000 selections must hold both stored raws; the assertion message prints the
      // list that failed.
      for (int i = 0; i < 20000; i++) {
        List vList = vIndexeur.hSelectList(vIndexeur.hCreateRequest(vTable));
        assertTrue(vList.contains("b") && vList.contains("z"), vList.toString());
      }
    } finally {
      // The finally block stops and joins the writer even when an assertion fails, so the thread
      // does not outlive the test.
      vStop.set(true);
      vWriter.join();
    }
  }
}
