/*
 * Exercises the same family of services on the database repository, reusing the HTTP helpers of
 * the folder test class. One workspace is created before all tests with /item.xml in it, and the
 * static sWsp names the workspace that put and the queries target. Most tests chain several
 * requests: each takes an identifier from the previous JSON or XML body with a regular expression
 * (a history uri, a task uri, a comment path or a sync timestamp) and feeds it into the next
 * request. The draft test points sWsp at a draft workspace for a while and restores it in a
 * finally block, so the other tests still see the reference workspace.
 */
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
class WspServicesOdbTest extends WebAppTestBase {

  /**
   * Code of the workspace that put and the tests act on. The draft test reassigns it and then
   * restores it.
   */
  static String sWsp;

  static String[] ok(String pPathAndQuery) throws Exception {
    return WspServicesFolderTest.ok(pPathAndQuery);
  }

  static String enc(String pValue) throws Exception {
    return WspServicesFolderTest.enc(pValue);
  }

  static void put(String pUri, String pXml) throws Exception {
    // Writes pXml at pUri in the sWsp workspace. Calling it twice on one uri is how the history
    // tests leave a former version behind.
    String[] vResp = WspServicesFolderTest.send("POST", "/u/wspSrc?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc(pUri), pXml);
    assertEquals("200", vResp[0], vResp[1]);
  }

  /** @return the code of the workspace adminWsp created with pCreateParams (CDM). */
  static String createWsp(String pCreateParams) throws Exception {
    // The code is read from the response because only createParams is sent and the service chooses
    // the code. The assertion also rejects a 200 whose body reports noWsp.
    String[] vResp = WspServicesFolderTest.send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=" + enc(pCreateParams),
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    // Captures the quoted value after <infoWsp code="; for <infoWsp code="ab12" ...> the group is
    // ab12.
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && !vResp[1].contains("noWsp") && vCode.find(), vResp[1]);
    return vCode.group(1);
  }

  static String getSrc(String pWsp, String pUri) throws Exception {
    // format=stream returns the raw file content, so callers can search it as text.
    return WspServicesFolderTest.ok("/u/wspSrc?cdaction=GetSrc&param=" + pWsp + "&refUri=" + enc(pUri) + "&format=stream")[1];
  }

  @BeforeAll
  static void createWsp() throws Exception {
    // Only a title is given; createWsp returns the code the service chose.
    sWsp = createWsp("(title'odb')");
    put("/item.xml", "<doc><p>one</p><p>two</p></doc>");
  }

  @Test
  void draftIsCommittedToItsReferenceOrReverted() throws Exception {
    // Keeps the reference code, so the finally block can put sWsp back whatever fails.
    String vRef = sWsp;
    // wspRef makes the new workspace a draft of vRef. While sWsp holds the draft's code, put
    // writes into the draft.
    sWsp = createWsp("(wspRef'" + vRef + "'draftTitle'draft')");
    try {
      put("/drafted.xml", "<doc>draft</doc>");
      // Commit carries the listed uri into the reference workspace; the next line checks it by
      // reading vRef.
      ok("/u/drf?cdaction=Commit&param=" + sWsp + "&refUris=" + enc("/drafted.xml"));
      assertTrue(getSrc(vRef, "/drafted.xml").contains("draft"));
      put("/drafted.xml", "<doc>changed</doc>");
      // Revert drops the later change, so the draft reads the committed "draft" text again instead
      // of "changed".
      ok("/u/drf?cdaction=Revert&param=" + sWsp + "&refUris=" + enc("/drafted.xml"));
      assertTrue(getSrc(sWsp, "/drafted.xml").contains("draft"));
    } finally {
      // Without this reset, every later test would act on the draft workspace.
      sWsp = vRef;
    }
  }

  @Test
  void versionIsCreatedThenListed() throws Exception {
    ok("/u/version?cdaction=Create&param=" + sWsp + "&refUri=" + enc("/item.xml") + "&comment=firstVersion");
    String[] vResp = ok("/u/version?cdaction=List&param=" + sWsp + "&refUri=" + enc("/item.xml"));
    assertTrue(vResp[1].contains("firstVersion"), vResp[1]);
  }

  @Test
  void historyKeepsTheFormerContentAndRestoresIt() throws Exception {
    put("/historized.xml", "<doc>first</doc>");
    put("/historized.xml", "<doc>second</doc>");
    // fields=srcUri asks for each history node's srcUri; the pattern keeps the first one that
    // starts with /~history/.
    String vList = "/u/history?cdaction=ListHistoryNodes&param=" + sWsp + "&refUriLive=" + enc("/historized.xml") + "&fields=srcUri";
    String[] vResp = ok(vList);
    Matcher vHist = Pattern.compile("\"srcUri\":\"(/~history/[^\"]+)\"").matcher(vResp[1]);
    assertTrue(vHist.find(), vResp[1]);
    // The test expects the first listed history node to hold the former content "first", which the
    // restore brings back to the live file.
    ok("/u/history?cdaction=RestoreFromHistory&param=" + sWsp + "&refUriLive=" + enc("/historized.xml") + "&refUriHist=" + enc(vHist.group(1)) + "&fields=srcUri");
    assertTrue(getSrc(sWsp, "/historized.xml").contains("first"));
  }

  @Test
  void trashedNodeIsListedThenRestored() throws Exception {
    put("/trashed.xml", "<doc>t</doc>");
    // Delete sends the node to the trash. ListTrashedNodes is then called with an empty
    // refUriLive.
    WspServicesFolderTest.ok("/u/wspSrc?cdaction=Delete&param=" + sWsp + "&refUri=" + enc("/trashed.xml"));
    String[] vResp = ok("/u/history?cdaction=ListTrashedNodes&param=" + sWsp + "&refUriLive=&fields=srcUri");
    // The pattern accepts any srcUri containing "trashed", whatever path the trash gives the
    // entry.
    Matcher vTrashed = Pattern.compile("\"srcUri\":\"([^\"]*trashed[^\"]*)\"").matcher(vResp[1]);
    assertTrue(vTrashed.find(), vResp[1]);
    vResp = ok("/u/history?cdaction=RestoreFromTrash&param=" + sWsp + "&refUriLive=&refUriHist=" + enc(vTrashed.group(1)));
    // The restored node must be back at its live uri /trashed.xml.
    assertTrue(vResp[1].contains("\"restoredNode\":{\"srcUri\":\"/trashed.xml\""), vResp[1]);
  }

  @Test
  void taskIsAddedReadAndUpdated() throws Exception {
    // options names the task file. In the answer's srcUri /~annot/<id>/new.task, group 1 is the
    // full uri and group 2 is the id segment.
    String[] vResp = WspServicesFolderTest.send("POST", "/u/wspTask?cdaction=AddTask&param=" + sWsp + "&options=" + enc("(srcContentName'new.task')")
        + "&fields=srcUri", "<task>new</task>");
    Matcher vUri = Pattern.compile("\"srcUri\":\"(/~annot/([^/\"]+)/new.task)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vUri.find(), vResp[1]);
    // A shared prefix that ends in cdaction=, so each call only appends its action and parameters.
    // fields=srcUri*actStage asks for two fields joined by '*'.
    String vTask = "/u/wspTask?param=" + sWsp + "&fields=srcUri*actStage&cdaction=";
    vResp = ok(vTask + "GetTask&taskRefUri=" + enc(vUri.group(1)));
    // A task just added is expected at stage pending.
    assertTrue(vResp[1].contains("\"actStage\":\"pending\""), vResp[1]);
    assertEquals("200", WspServicesFolderTest.send("POST", vTask + "UpdateTask&taskRefUri=" + enc(vUri.group(1)), "<task>updated</task>")[0]);
    // GetTasks takes the id segment in taskSrcIds, not the uri. With format=stream the body must
    // be exactly the updated XML.
    assertEquals("<task>updated</task>", ok(vTask + "GetTasks&format=stream&taskSrcIds=" + vUri.group(2))[1]);
  }

  @Test
  void commentIsCreatedUpdatedRespondedClosedAndDeleted() throws Exception {
    String vList = "/u/comment?cdaction=List&param=" + sWsp + "&RefUris=" + enc("/item.xml");
    String[] vResp = ok(vList);
    // Each comment action sends the item's current syncTimeStamp. The pattern accepts the value
    // quoted or bare and captures its digits.
    Matcher vTs = Pattern.compile("\"syncTimeStamp\":\"?(\\d+)").matcher(vResp[1]);
    assertTrue(vTs.find(), vResp[1]);
    // OriPath joins the item uri and the relative node path 0/1 between @ signs, anchoring the new
    // comment there.
    ok("/u/comment?cdaction=Create&param=" + sWsp + "&RefUris=" + enc("/item.xml") + "&OriPath=" + enc("@/item.xml@0/1")
        + "&TimeStamps=" + vTs.group(1) + "&Text=firstRemark");
    vResp = ok(vList);
    assertTrue(vResp[1].contains("firstRemark"), vResp[1]);
    Matcher vPath = Pattern.compile("\"oriPath\":\"([^\"]+)\"").matcher(vResp[1]);
    // reset reruns the timestamp pattern on the new body. oriPath gives the comment's own path, to
    // which Update appends a further @0 segment.
    assertTrue(vTs.reset(vResp[1]).find() && vPath.find(), vResp[1]);
    ok("/u/comment?cdaction=Update&param=" + sWsp + "&RefUris=" + enc("/item.xml") + "&OriPath=" + enc("@/item.xml@" + vPath.group(1) + "@0")
        + "&TimeStamps=" + vTs.group(1) + "&Text=changedRemark");
    vResp = ok(vList);
    // The timestamp is read again from each latest body before the next call uses it.
    assertTrue(vResp[1].contains("changedRemark") && vTs.reset(vResp[1]).find(), vResp[1]);
    // The thread is addressed by @/item.xml@ plus the comment path, without the @0 segment that
    // Update used.
    String vThread = "/u/comment?param=" + sWsp + "&RefUris=" + enc("/item.xml") + "&OriPath=" + enc("@/item.xml@" + vPath.group(1));
    vResp = ok(vThread + "&cdaction=Respond&TimeStamps=" + vTs.group(1) + "&Text=answerRemark");
    // The Respond body must list the edited remark followed by an entry of user anonymous, and
    // must contain the answer text.
    assertTrue(vResp[1].contains("\"content\":\"changedRemark\"},{\"user\":\"anonymous\"") && vResp[1].contains("answerRemark") && vTs.reset(vResp[1]).find(), vResp[1]);
    vResp = ok(vThread + "&cdaction=Close&TimeStamps=" + vTs.group(1) + "&Text=close");
    assertTrue(vResp[1].contains("\"threadClosed\":true") && vTs.reset(vResp[1]).find(), vResp[1]);
    // After Delete, the list must no longer hold changedRemark.
    ok(vThread + "&cdaction=Delete&TimeStamps=" + vTs.group(1));
    assertFalse(ok(vList)[1].contains("changedRemark"));
  }

  @Test
  void plainXmlCommentIsDeleted() throws Exception {
    // A plain XML comment, the first child of the root element, which the Delete below addresses
    // by path 0/0.
    put("/plain.xml", "<doc><!--plain remark--><p>one</p></doc>");
    String vTs = group("\"syncTimeStamp\":\"?(\\d+)", ok("/u/comment?cdaction=List&param=" + sWsp + "&RefUris=" + enc("/plain.xml"))[1]);
    ok("/u/comment?cdaction=Delete&param=" + sWsp + "&RefUris=" + enc("/plain.xml") + "&OriPath=" + enc("@/plain.xml@0/0") + "&TimeStamps=" + vTs);
    // Deleting a plain comment edits the source itself, so the check reads the file rather than
    // the comment list.
    assertFalse(getSrc(sWsp, "/plain.xml").contains("plain remark"));
  }

  /**
   * Returns group 1 of the first match. When nothing matches, the test fails and shows the whole
   * text.
   */
  static String group(String pRegex, String pText) {
    Matcher vM = Pattern.compile(pRegex).matcher(pText);
    assertTrue(vM.find(), pText);
    return vM.group(1);
  }

  @Test
  void historyAndTrashEntriesAreDeletedForGood() throws Exception {
    put("/purged.xml", "<doc>1</doc>");
    put("/purged.xml", "<doc>2</doc>");
    String vH = "/u/history?param=" + sWsp + "&fields=srcUri&refUriLive=";
    // The two puts leave one former version, and its first history uri is taken from the list.
    String vHist = group("\"(/~history/[^\"]+)", ok(vH + enc("/purged.xml") + "&cdaction=ListHistoryNodes")[1]);
    // The answer to a permanent deletion must no longer mention that history uri.
    assertFalse(ok(vH + enc("/purged.xml") + "&cdaction=DeletePermanentlyFromHistory&refUriHist=" + enc(vHist))[1].contains(vHist));
    WspServicesFolderTest.ok("/u/wspSrc?cdaction=Delete&param=" + sWsp + "&refUri=" + enc("/purged.xml"));
    // After Delete, the trash entry is found as any quoted path ending in /purged.xml.
    String vTrashed = group("\"([^\"]+/purged.xml)", ok(vH + "&cdaction=ListTrashedNodes")[1]);
    ok(vH + "&cdaction=DeletePermanentlyFromTrash&refUriHist=" + enc(vTrashed));
    // A permanent deletion from the trash leaves no entry that mentions purged.
    assertFalse(ok(vH + "&cdaction=ListTrashedNodes")[1].contains("purged"));
  }
}
