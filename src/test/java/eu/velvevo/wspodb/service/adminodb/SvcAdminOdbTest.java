package eu.velvevo.wspodb.service.adminodb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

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
    String[] vBrowse = get("/u/adminOdb?cdaction=Browse");
    assertEquals("200", vBrowse[0], vBrowse[1]);
    assertTrue(vBrowse[1].startsWith("<"), vBrowse[1]);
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
}
