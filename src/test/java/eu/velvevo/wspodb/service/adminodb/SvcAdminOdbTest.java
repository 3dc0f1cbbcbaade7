package eu.velvevo.wspodb.service.adminodb;

import static org.junit.jupiter.api.Assertions.*;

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
}
