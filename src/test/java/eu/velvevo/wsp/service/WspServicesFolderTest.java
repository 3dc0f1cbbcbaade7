/*
 * Drives the workspace services over HTTP through the inherited request helpers, each of which
 * answers a {status, body} pair. One workspace with a timestamped code is created once before all
 * tests and given a single item, /item.xml. Each test then sends a query that names that workspace
 * and checks either a 200 status or a 500 status whose body holds an expected error fragment. The
 * database-repository test class in the same package reuses the static helpers send, enc and ok.
 */
package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services on a workspace (history, drf, comment, wspTask, batch generate) through the servlet, on a workspace that
 * adminWspFs creates in the folder repository "reposFs": what a folder workspace lacks, and the error paths.
 */
class WspServicesFolderTest extends WebAppTestBase {

  /**
   * Code of the shared workspace. It is set once in createWsp and read by every test, so all tests
   * rely on that setup having passed.
   */
  static String sWsp;

  /**
   * Posts a string body as UTF-8 text/xml. A null body is passed on as null bytes, not as an empty
   * array.
   */
  static String[] send(String pMethod, String pPathAndQuery, String pBody) throws Exception {
    return send(pMethod, pPathAndQuery, "text/xml", pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  static String enc(String pValue) throws Exception {
    // Form-encodes a query value, so '/' in a refUri becomes %2F and the quotes and parentheses of
    // createParams survive the query string.
    return URLEncoder.encode(pValue, "UTF-8");
  }

  static String[] ok(String pPathAndQuery) throws Exception {
    String[] vResp = get(pPathAndQuery);
    // The assertion message carries the path and the body, so a failure shows what the service
    // answered.
    assertEquals("200", vResp[0], pPathAndQuery + " -> " + vResp[1]);
    return vResp;
  }

  static void fails(String pPathAndQuery, String pExpected) throws Exception {
    String[] vResp = get(pPathAndQuery);
    assertEquals("500", vResp[0], pPathAndQuery + " -> " + vResp[1]);
    // Both checks are needed: an error raised for some other reason also gives 500, but its body
    // would lack pExpected.
    assertTrue(vResp[1].contains(pExpected), pPathAndQuery + " -> " + vResp[1]);
  }

  @BeforeAll
  static void createWsp() throws Exception {
    // System.nanoTime makes the code differ from one run to the next, so CreateWsp does not meet a
    // code already taken.
    sWsp = "folderWsp" + System.nanoTime();
    // createParams is a parenthesised key'value' list; for sWsp folderWsp42 it reads
    // (title'folderWsp42'code'folderWsp42').
    String vParams = enc("(title'" + sWsp + "'code'" + sWsp + "')");
    String[] vResp = send("POST", "/u/adminWspFs?cdaction=CreateWsp&createParams=" + vParams,
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    assertEquals("200", vResp[0], vResp[1]);
    // Seeds /item.xml, which the history and wspTask tests name as their live item.
    vResp = send("POST", "/u/wspSrcFs?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc("/item.xml"), "<doc><p>one</p><p>two</p></doc>");
    assertEquals("200", vResp[0], vResp[1]);
  }

  @Test
  void historyRefusesToRestoreANodeItDoesNotHold() throws Exception {
    fails("/u/historyFs?cdaction=RestoreFromHistory&param=" + sWsp + "&refUriLive=" + enc("/item.xml") + "&refUriHist=x", "Node not found");
  }

  @Test
  void drfRefusesAWorkspaceWithoutDrafts() throws Exception {
    // An empty refUris is enough here, since the expected error is about the workspace itself.
    fails("/u/drfFs?cdaction=Commit&param=" + sWsp + "&refUris=", "not in a draft workspace");
  }

  @Test
  void commentRefusesABadOriPath() throws Exception {
    // OriPath "bad" lacks the @uri@path form that the database test uses, such as @/item.xml@0/1.
    fails("/u/commentFs?cdaction=Create&param=" + sWsp + "&OriPath=bad&Text=t&TimeStamps=0", "Unable to parse OriPath");
  }

  @Test
  void wspTaskFindsNoTaskAndRefusesAnUnknownTask() throws Exception {
    String[] vResp = ok("/u/wspTaskFs?cdaction=FindTasks&param=" + sWsp + "&refUriFrom=" + enc("/item.xml"));
    // An empty JSON array once trimmed: the item exists, but no task points to it.
    assertEquals("[]", vResp[1].trim());
    fails("/u/wspTaskFs?cdaction=GetTask&param=" + sWsp + "&taskRefUri=" + enc("/none"), "is not a task");
  }

  @Test
  void wspTaskReportsWhatItLacks() throws Exception {
    // Without refUriFrom, the service reports the value as 'null'. The second call names a
    // workspace that does not exist, and the error must mention its code.
    fails("/u/wspTaskFs?cdaction=FindTasks&param=" + sWsp, "RefUriFrom 'null' unknown");
    fails("/u/wspTaskFs?cdaction=AddTask&param=noSuchWsp", "noSuchWsp");
  }

  @Test
  void generateTaskFailsOnARootThatIsNoItem() throws Exception {
    String vTask = "<generate wspCode='" + sWsp + "' rootItemUri='/none.xml' type='web' destPath='none'/>";
    // The batch service answers 200 even when its task fails. The failure shows only in the body,
    // so ok is followed by a body check.
    String[] vResp = ok("/u/batchFs?cdaction=ExecuteSynchronous&task=" + enc(vTask));
    assertTrue(vResp[1].contains("Failed") && vResp[1].contains("Root item /none.xml"), vResp[1]);
  }
}
