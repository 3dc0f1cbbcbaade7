package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services on a workspace (history, version, drf, comment, wspTask, wspAgt, wspGen) through the servlet, on a workspace
 * that adminWspFs creates in the folder repository "reposFs": what a folder workspace lacks, and the error paths.
 */
class WspServicesJob18Test extends WebAppTestBase {

  static String sWsp;

  static String[] send(String pMethod, String pPathAndQuery, String pBody) throws Exception {
    return send(pMethod, pPathAndQuery, "text/xml", pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8));
  }

  static String enc(String pValue) throws Exception {
    return URLEncoder.encode(pValue, "UTF-8");
  }

  static String[] ok(String pPathAndQuery) throws Exception {
    String[] vResp = get(pPathAndQuery);
    assertEquals("200", vResp[0], pPathAndQuery + " -> " + vResp[1]);
    return vResp;
  }

  static void fails(String pPathAndQuery, String pExpected) throws Exception {
    String[] vResp = get(pPathAndQuery);
    assertEquals("500", vResp[0], pPathAndQuery + " -> " + vResp[1]);
    assertTrue(vResp[1].contains(pExpected), pPathAndQuery + " -> " + vResp[1]);
  }

  @BeforeAll
  static void createWsp() throws Exception {
    sWsp = "job18w" + System.nanoTime();
    String vParams = enc("(title'" + sWsp + "'code'" + sWsp + "')");
    String[] vResp = send("POST", "/u/adminWspFs?cdaction=CreateWsp&createParams=" + vParams,
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    assertEquals("200", vResp[0], vResp[1]);
    vResp = send("POST", "/u/wspSrcFs?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc("/job18.xml"), "<doc><p>one</p><p>two</p></doc>");
    assertEquals("200", vResp[0], vResp[1]);
  }

  @Test
  void historyListsTheTrashAndRefusesAnUnknownWorkspace() throws Exception {
    String[] vResp = ok("/u/historyFs?cdaction=ListTrashedNodes&param=" + sWsp + "&refUriLive=" + enc("/~air") + "&fields=srcUri");
    assertTrue(vResp[1].contains("\"histNodes\":[]"), vResp[1]);
    fails("/u/historyFs?cdaction=ListHistoryNodes&param=job18NoWsp&refUriLive=" + enc("/job18.xml"), "unknown");
    fails("/u/historyFs?cdaction=RestoreFromHistory&param=" + sWsp + "&refUriLive=" + enc("/job18.xml") + "&refUriHist=x", "Node not found");
  }

  @Test
  void versionRefusesAnUnknownWorkspace() throws Exception {
    fails("/u/versionFs?cdaction=List&param=job18NoWsp&refUri=" + enc("/job18.xml"), "unknown");
  }

  @Test
  void drfRefusesAWorkspaceWithoutDrafts() throws Exception {
    fails("/u/drfFs?cdaction=Commit&param=" + sWsp + "&refUris=", "not in a draft workspace");
    fails("/u/drfFs?cdaction=Commit&param=job18NoWsp&refUris=", "unknown");
  }

  @Test
  void commentRefusesAnUnknownWorkspaceAndABadOriPath() throws Exception {
    fails("/u/commentFs?cdaction=List&param=job18NoWsp&RefUris=" + enc("/job18.xml"), "existing");
    fails("/u/commentFs?cdaction=Create&param=" + sWsp + "&OriPath=job18&Text=t&TimeStamps=0", "Unable to parse OriPath");
  }

  @Test
  void wspTaskFindsNoTaskAndRefusesAnUnknownTask() throws Exception {
    String[] vResp = ok("/u/wspTaskFs?cdaction=FindTasks&param=" + sWsp + "&refUriFrom=" + enc("/job18.xml"));
    assertEquals("[]", vResp[1].trim());
    fails("/u/wspTaskFs?cdaction=GetTask&param=" + sWsp + "&taskRefUri=" + enc("/job18none"), "is not a task");
  }

  @Test
  void wspAgtAndWspGenRefuseWhatTheWorkspaceDoesNotHold() throws Exception {
    fails("/u/wspAgtFs?cdaction=Ask&param=job18NoWsp&dialogPath=x", "unknown");
    fails("/u/wspGenFs?cdaction=GetGenInfo&param=" + sWsp + "&refUri=" + enc("/job18none.xml") + "&uriSubInst=web", "unknown");
  }

  @Test
  void generateTaskFailsOnARootThatIsNoItem() throws Exception {
    String vTask = "<generate wspCode='" + sWsp + "' rootItemUri='/job18none.xml' type='web' destPath='job18'/>";
    String[] vResp = ok("/u/batchFs?cdaction=ExecuteSynchronous&task=" + enc(vTask));
    assertTrue(vResp[1].contains("Failed") && vResp[1].contains("unknown"), vResp[1]);
  }
}
