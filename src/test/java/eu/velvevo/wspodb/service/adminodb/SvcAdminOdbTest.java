package eu.velvevo.wspodb.service.adminodb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.orientechnologies.orient.core.id.ORecordId;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.security.ScSecurity;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;

/**
 * The adminOdb service answers on the database "repos" that the init-app XML opens (WspDbDriverLoader).
 */
class SvcAdminOdbTest extends WebAppTestBase {

  @Test
  void infoCountsTheRecordsOfTheDatabase() throws Exception {
    // the user manager's accounts are records of the cluster "users"
    assertEquals("200", get("/u/adminUser?cdaction=Create&param=carol&userProps=(lastName'C')")[0]);
    String[] vInfo = get("/u/adminOdb?cdaction=Info");
    assertEquals("200", vInfo[0], vInfo[1]);
    assertTrue(Pattern.compile("(?m)^- users \\(\\d+\\) : [1-9]").matcher(vInfo[1]).find(), vInfo[1]);
  }

  @Test
  void checksAndBrowseAnswerOnTheDatabase() throws Exception {
    for (String vAction : new String[] { "CheckStorage", "CheckTree" }) {
      String[] vResp = get("/u/adminOdb?cdaction=" + vAction);
      assertEquals("200", vResp[0], vAction + ": " + vResp[1]);
    }
    // one record of the accounts' cluster (anonymous and guest at least), under the request given
    String[] vBrowse = get("/u/adminOdb?cdaction=Browse&props=" + URLEncoder.encode("(cluster'users'limit'1')", StandardCharsets.UTF_8));
    assertEquals("200", vBrowse[0], vBrowse[1]);
    assertTrue(vBrowse[1].contains("<export request=\"(cluster'users'limit'1')\"><REC ") && vBrowse[1].split("<REC ").length == 2
        && vBrowse[1].contains("name=\"User\""), vBrowse[1]);
  }

  @Test
  void refIntegrityAndAutoChecksRunOnTheDatabase() throws Exception {
    assertEquals("200", get("/u/adminUser?cdaction=Create&param=rita&userProps=(lastName'R')")[0]);
    // the internal index cluster holds sub-records (type 116): each is loaded and counted
    String[] vCheck = get("/u/adminOdb?cdaction=CheckRefIntegrity");
    assertEquals("200", vCheck[0], vCheck[1]);
    assertTrue(vCheck[1].contains("Check db result: ok"), vCheck[1]);
    String[] vAuto = get("/u/adminOdb?cdaction=CheckAuto");
    assertEquals("200", vAuto[0], vAuto[1]);
    assertTrue(vAuto[1].contains("Check db auto ok"), vAuto[1]);
  }

  @Test
  void backupCopiesTheFilesOnceUntilItsEnd() throws Exception {
    String[] vBackup = get("/u/adminOdb?cdaction=BackupDb");
    assertEquals("200", vBackup[0], vBackup[1]);
    assertTrue(new File("target/data/odb/backup/database.ocf").isFile());
    // blobs may not be deleted while the copy is taken: a second backup is refused until EndBackup
    assertEquals("500", get("/u/adminOdb?cdaction=BackupDb")[0]);
    assertEquals("200", get("/u/adminOdb?cdaction=EndBackup")[0]);
    assertEquals("200", get("/u/adminOdb?cdaction=BackupDb")[0]);
    assertEquals("200", get("/u/adminOdb?cdaction=EndBackup")[0]);
  }

  private static String post(String pPathAndQuery, String pBody) throws Exception {
    // a form content type would let getParameter eat the body
    return send("POST", pPathAndQuery, "text/xml", pBody.getBytes(StandardCharsets.UTF_8))[0];
  }

  /** A record of this test's own, shaped as a workspace node: its name is a string of its value. */
  private static String newRecord(String pName) {
    IDatabase vDb = DbDriverProvider.getDbDriver("repos").acquireDatabase();
    try {
      RecordStructImpl<ValueSrcContentId> vRec = new RecordStructImpl<>();
      vRec.setValue(WspOdbTypes.SRC_CONTENT_ID.toValue(pName, vRec));
      vDb.save(vRec);
      return vRec.getIdentity().toString();
    } finally {
      vDb.close();
    }
  }

  /** A task record (as wspTask AddTask makes one) owned by pOwnerRid: the owner gets its rev link (revLinks_taskWsp). */
  private static void newTask(String pOwnerRid) {
    IDatabase vDb = DbDriverProvider.getDbDriver("repos").acquireDatabase();
    try {
      RecordStructImpl<ValueSrcContentId> vRec = new RecordStructImpl<>();
      vRec.setValue(WspOdbTypes.SRC_CONTENT_ID.toValue("t.task", vRec));
      vRec.getValue().getOrCreateExtension(WspOdbTypes.TASK).setWspOwner(new ORecordId(pOwnerRid));
      vDb.save(vRec);
    } finally {
      vDb.close();
    }
  }

  private static String browse(String pRid) throws Exception {
    String[] vResp = get("/u/adminOdb?cdaction=Browse&props=" + URLEncoder.encode("'" + pRid + "'", StandardCharsets.UTF_8));
    assertEquals("200", vResp[0], vResp[1]);
    return vResp[1];
  }

  @Test
  void recordsAreUpdatedDeletedAndTruncated() throws Exception {
    String vRidA = newRecord("recA"), vRidB = newRecord("recB");
    String vXml = browse(vRidA);
    assertTrue(vXml.contains("rid=\"" + vRidA + "\"") && vXml.contains("recA"), vXml);
    // the exported record, changed, is written back in place
    assertEquals("200", post("/u/adminOdb?cdaction=UpdateRecords", vXml.replace("recA", "recZ")));
    vXml = browse(vRidA);
    assertTrue(vXml.contains("recZ") && !vXml.contains("recA"), vXml);
    String vRefA = URLEncoder.encode("'" + vRidA + "'", StandardCharsets.UTF_8);
    assertEquals("200", get("/u/adminOdb?cdaction=DeleteRecords&props=" + vRefA)[0]);
    // a missing record is exported without type
    assertFalse(browse(vRidA).contains("type="), browse(vRidA));
    assertEquals("500", get("/u/adminOdb?cdaction=DeleteRecords&props=" + vRefA)[0]);
    // truncate: the ref in the body
    assertEquals("200", post("/u/adminOdb?cdaction=TruncateRecords", "'" + vRidB + "'"));
    assertFalse(browse(vRidB).contains("recB"), browse(vRidB));
    assertTrue(browse(vRidB).contains("rid=\"" + vRidB + "\""));
  }

  @Test
  void updateRecordsFromAUrlOpensItOnlyForAUserAllowedToUpdate() throws Exception {
    String vRid = newRecord("recU");
    byte[] vXml = browse(vRid).replace("recU", "recV").getBytes(StandardCharsets.UTF_8);
    // the exported record, changed, served on localhost
    AtomicInteger vReads = new AtomicInteger();
    HttpServer vSrv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    vSrv.createContext("/rec.xml", pEx -> {
      vReads.incrementAndGet();
      pEx.sendResponseHeaders(200, vXml.length);
      try (OutputStream vOut = pEx.getResponseBody()) {
        vOut.write(vXml);
      }
    });
    vSrv.start();
    String vUrl = URLEncoder.encode("http://localhost:" + vSrv.getAddress().getPort() + "/rec.xml", StandardCharsets.UTF_8);
    ScSecurity.sEnhancedSecurity = true;
    try {
      // guest has not write.db: refused, the URL is not opened
      String[] vResp = getAs("guest", "guest", "/u/adminOdb?cdaction=UpdateRecords&urlUpdate=" + vUrl);
      assertTrue(vResp[0].equals("500") && vResp[1].contains("dialog.adminOdb#UpdateRecords"), vResp[0] + " " + vResp[1]);
      assertEquals(0, vReads.get());
      // anonymous (super-admin) updates the record from the URL
      vResp = get("/u/adminOdb?cdaction=UpdateRecords&urlUpdate=" + vUrl);
      assertEquals("200", vResp[0], vResp[1]);
      assertEquals(1, vReads.get());
    } finally {
      ScSecurity.sEnhancedSecurity = false;
      vSrv.stop(0);
    }
    assertTrue(browse(vRid).contains("recV"), browse(vRid));
  }

  @Test
  void rebuildSynchAndCompressKeepTheData() throws Exception {
    assertEquals("200", get("/u/adminUser?cdaction=Create&param=rebuildUser&userProps=(lastName'R')")[0]);
    String vGone = newRecord("recGone");
    newTask(newRecord("recKept")); // after the hole left by recGone: compress moves both, the rev link must follow
    assertEquals("200", get("/u/adminOdb?cdaction=DeleteRecords&props=" + URLEncoder.encode("'" + vGone + "'", StandardCharsets.UTF_8))[0]);
    // the index cluster is emptied and rebuilt by the managers: the accounts' index is back
    String[] vResp = get("/u/adminOdb?cdaction=Rebuild");
    assertEquals("200", vResp[0], vResp[1]);
    vResp = get("/u/adminOdb?cdaction=CheckRefIntegrity");
    assertTrue(vResp[1].contains("Check db result: ok"), vResp[1]);
    assertTrue(get("/u/adminUser?cdaction=List")[1].contains("rebuildUser"));
    assertEquals("200", get("/u/adminOdb?cdaction=SynchFiles")[0]);
    // compress copies the live records (new positions) into new files, then the universe reloads
    vResp = get("/u/adminOdb?cdaction=CompressDb");
    assertEquals("200", vResp[0], vResp[1]);
    vResp = get("/u/adminOdb?cdaction=CheckRefIntegrity");
    assertTrue(vResp[1].contains("Check db result: ok"), vResp[1]);
    vResp = get("/u/adminOdb?cdaction=Browse&props=" + URLEncoder.encode("(cluster'default')", StandardCharsets.UTF_8));
    assertTrue(vResp[1].contains("recKept") && !vResp[1].contains("recGone"), vResp[1]);
    vResp = get("/u/adminUser?cdaction=List");
    assertTrue(vResp[1].contains("rebuildUser"), vResp[1]);
  }

  @Test
  void compressWhileOtherRequestsRunLeavesUsersAbleToLogIn() throws Exception {
    assertEquals("200", get("/u/adminUser?cdaction=Create&param=compressLogin&userProps=" + URLEncoder.encode("(password'pwC')", StandardCharsets.UTF_8))[0]);
    // requests begun before the universe is unloaded reload it inside their own database session
    java.util.List<String> vStatuses = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    Thread[] vOthers = new Thread[3];
    for (int i = 0; i < vOthers.length; i++) {
      vOthers[i] = new Thread(() -> {
        try {
          for (int j = 0; j < 30; j++) vStatuses.add(get("/u/adminWsp?cdaction=List")[0]);
        } catch (Exception e) {
          vStatuses.add(e.toString());
        }
      });
      vOthers[i].start();
    }
    String[] vResp = get("/u/adminOdb?cdaction=CompressDb");
    for (Thread vOther : vOthers) vOther.join();
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vStatuses.stream().allMatch("200"::equals), vStatuses.toString());
    vResp = getAs("compressLogin", "pwC", "/u/adminUser?cdaction=CurrentUser");
    assertEquals("200", vResp[0], vResp[1]);
  }
}
