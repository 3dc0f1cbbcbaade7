package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services on a workspace of the database repository "repos" (made by adminWsp): versions, history and comments of a file, tasks.
 */
class WspServicesOdbJob18Test extends WebAppTestBase {

  static String sWsp;

  static String[] ok(String pPathAndQuery) throws Exception {
    return WspServicesJob18Test.ok(pPathAndQuery);
  }

  static String enc(String pValue) throws Exception {
    return WspServicesJob18Test.enc(pValue);
  }

  static void put(String pUri, String pXml) throws Exception {
    String[] vResp = WspServicesJob18Test.send("POST", "/u/wspSrc?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc(pUri), pXml);
    assertEquals("200", vResp[0], vResp[1]);
  }

  /** @return the code of the workspace adminWsp created with pCreateParams (CDM). */
  static String createWsp(String pCreateParams) throws Exception {
    String[] vResp = WspServicesJob18Test.send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=" + enc(pCreateParams),
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && !vResp[1].contains("noWsp") && vCode.find(), vResp[1]);
    return vCode.group(1);
  }

  static String getSrc(String pWsp, String pUri) throws Exception {
    return WspServicesJob18Test.ok("/u/wspSrc?cdaction=GetSrc&param=" + pWsp + "&refUri=" + enc(pUri) + "&format=stream")[1];
  }

  @BeforeAll
  static void createWsp() throws Exception {
    sWsp = createWsp("(title'job18odb')");
    put("/job18.xml", "<doc><p>one</p><p>two</p></doc>");
  }

  @Test
  void draftIsCommittedToItsReferenceOrReverted() throws Exception {
    String vRef = sWsp;
    sWsp = createWsp("(wspRef'" + vRef + "'draftTitle'job18draft')");
    try {
      put("/job18d.xml", "<doc>draft</doc>");
      ok("/u/drf?cdaction=Commit&param=" + sWsp + "&refUris=" + enc("/job18d.xml"));
      assertTrue(getSrc(vRef, "/job18d.xml").contains("draft"));
      put("/job18d.xml", "<doc>changed</doc>");
      ok("/u/drf?cdaction=Revert&param=" + sWsp + "&refUris=" + enc("/job18d.xml"));
      assertTrue(getSrc(sWsp, "/job18d.xml").contains("draft"));
    } finally {
      sWsp = vRef;
    }
  }

  @Test
  void versionIsCreatedThenListed() throws Exception {
    ok("/u/version?cdaction=Create&param=" + sWsp + "&refUri=" + enc("/job18.xml") + "&comment=job18v1");
    String[] vResp = ok("/u/version?cdaction=List&param=" + sWsp + "&refUri=" + enc("/job18.xml"));
    assertTrue(vResp[1].contains("job18v1"), vResp[1]);
  }

  @Test
  void historyKeepsTheFormerContentAndRestoresIt() throws Exception {
    put("/job18h.xml", "<doc>first</doc>");
    put("/job18h.xml", "<doc>second</doc>");
    String vList = "/u/history?cdaction=ListHistoryNodes&param=" + sWsp + "&refUriLive=" + enc("/job18h.xml") + "&fields=srcUri";
    String[] vResp = ok(vList);
    Matcher vHist = Pattern.compile("\"srcUri\":\"(/~history/[^\"]+)\"").matcher(vResp[1]);
    assertTrue(vHist.find(), vResp[1]);
    ok("/u/history?cdaction=RestoreFromHistory&param=" + sWsp + "&refUriLive=" + enc("/job18h.xml") + "&refUriHist=" + enc(vHist.group(1)) + "&fields=srcUri");
    assertTrue(getSrc(sWsp, "/job18h.xml").contains("first"));
  }

  @Test
  void trashedNodeIsListedThenRestored() throws Exception {
    put("/job18t.xml", "<doc>t</doc>");
    WspServicesJob18Test.ok("/u/wspSrc?cdaction=Delete&param=" + sWsp + "&refUri=" + enc("/job18t.xml"));
    String[] vResp = ok("/u/history?cdaction=ListTrashedNodes&param=" + sWsp + "&refUriLive=&fields=srcUri");
    Matcher vTrashed = Pattern.compile("\"srcUri\":\"([^\"]*job18t[^\"]*)\"").matcher(vResp[1]);
    assertTrue(vTrashed.find(), vResp[1]);
    vResp = ok("/u/history?cdaction=RestoreFromTrash&param=" + sWsp + "&refUriLive=&refUriHist=" + enc(vTrashed.group(1)));
    assertTrue(vResp[1].contains("\"restoredNode\":{\"srcUri\":\"/job18t.xml\""), vResp[1]);
  }

  @Test
  void taskIsAddedReadAndUpdated() throws Exception {
    String[] vResp = WspServicesJob18Test.send("POST", "/u/wspTask?cdaction=AddTask&param=" + sWsp + "&options=" + enc("(srcContentName'job18t.task')")
        + "&fields=srcUri", "<task>job18t</task>");
    Matcher vUri = Pattern.compile("\"srcUri\":\"(/~annot/([^/\"]+)/job18t.task)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vUri.find(), vResp[1]);
    String vTask = "/u/wspTask?param=" + sWsp + "&fields=srcUri*actStage&cdaction=";
    vResp = ok(vTask + "GetTask&taskRefUri=" + enc(vUri.group(1)));
    assertTrue(vResp[1].contains("\"actStage\":\"pending\""), vResp[1]);
    assertEquals("200", WspServicesJob18Test.send("POST", vTask + "UpdateTask&taskRefUri=" + enc(vUri.group(1)), "<task>job18tUpd</task>")[0]);
    assertEquals("<task>job18tUpd</task>", ok(vTask + "GetTasks&format=stream&taskSrcIds=" + vUri.group(2))[1]);
  }

  @Test
  void commentIsCreatedUpdatedRespondedClosedAndDeleted() throws Exception {
    String vList = "/u/comment?cdaction=List&param=" + sWsp + "&RefUris=" + enc("/job18.xml");
    String[] vResp = ok(vList);
    Matcher vTs = Pattern.compile("\"syncTimeStamp\":\"?(\\d+)").matcher(vResp[1]);
    assertTrue(vTs.find(), vResp[1]);
    ok("/u/comment?cdaction=Create&param=" + sWsp + "&RefUris=" + enc("/job18.xml") + "&OriPath=" + enc("@/job18.xml@0/1")
        + "&TimeStamps=" + vTs.group(1) + "&Text=job18note");
    vResp = ok(vList);
    assertTrue(vResp[1].contains("job18note"), vResp[1]);
    Matcher vPath = Pattern.compile("\"oriPath\":\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vTs.reset(vResp[1]).find() && vPath.find(), vResp[1]);
    ok("/u/comment?cdaction=Update&param=" + sWsp + "&RefUris=" + enc("/job18.xml") + "&OriPath=" + enc("@/job18.xml@" + vPath.group(1) + "@0")
        + "&TimeStamps=" + vTs.group(1) + "&Text=job18changed");
    vResp = ok(vList);
    assertTrue(vResp[1].contains("job18changed") && vTs.reset(vResp[1]).find(), vResp[1]);
    String vThread = "/u/comment?param=" + sWsp + "&RefUris=" + enc("/job18.xml") + "&OriPath=" + enc("@/job18.xml@" + vPath.group(1));
    vResp = ok(vThread + "&cdaction=Respond&TimeStamps=" + vTs.group(1) + "&Text=job18rAnswer");
    assertTrue(vResp[1].contains("\"content\":\"job18changed\"},{\"user\":\"anonymous\"") && vResp[1].contains("job18rAnswer") && vTs.reset(vResp[1]).find(), vResp[1]);
    vResp = ok(vThread + "&cdaction=Close&TimeStamps=" + vTs.group(1) + "&Text=close");
    assertTrue(vResp[1].contains("\"threadClosed\":true") && vTs.reset(vResp[1]).find(), vResp[1]);
    ok(vThread + "&cdaction=Delete&TimeStamps=" + vTs.group(1));
    assertFalse(ok(vList)[1].contains("job18changed"));
  }

  static String group(String pRegex, String pText) {
    Matcher vM = Pattern.compile(pRegex).matcher(pText);
    assertTrue(vM.find(), pText);
    return vM.group(1);
  }

  @Test
  void job18rHistoryAndTrashEntriesAreDeletedForGood() throws Exception {
    put("/job18rh.xml", "<doc>1</doc>");
    put("/job18rh.xml", "<doc>2</doc>");
    String vH = "/u/history?param=" + sWsp + "&fields=srcUri&refUriLive=";
    String vHist = group("\"(/~history/[^\"]+)", ok(vH + enc("/job18rh.xml") + "&cdaction=ListHistoryNodes")[1]);
    assertFalse(ok(vH + enc("/job18rh.xml") + "&cdaction=DeletePermanentlyFromHistory&refUriHist=" + enc(vHist))[1].contains(vHist));
    WspServicesJob18Test.ok("/u/wspSrc?cdaction=Delete&param=" + sWsp + "&refUri=" + enc("/job18rh.xml"));
    String vTrashed = group("\"([^\"]+/job18rh.xml)", ok(vH + "&cdaction=ListTrashedNodes")[1]);
    ok(vH + "&cdaction=DeletePermanentlyFromTrash&refUriHist=" + enc(vTrashed));
    assertFalse(ok(vH + "&cdaction=ListTrashedNodes")[1].contains("job18rh"));
  }
}
