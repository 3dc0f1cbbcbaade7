/*
 * Drives the adminUser service over HTTP with WebAppTestBase's get, getAs and send helpers, which
 * return the status at index 0 and the body at index 1. The tests create, list, update and drop
 * accounts, and check each login by its status: 200 when the servlet accepts the credentials, 401
 * when it refuses them. The last test closes the "repos" driver, builds a new UserOdbMgr over it
 * to read an account back, then checks that the servlet still authenticates it.
 */
package eu.velvevo.userodb;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

/**
 * The universe's user manager is UserOdbMgr (initApp.xml): the adminUser service manages its accounts in the database
 * "repos", and the servlet authenticates requests against them (HTTP Basic).
 */
class UserOdbMgrTest extends WebAppTestBase {

  /**
   * The account goes into the query as it is, while userProps, written in the (name'value'…)
   * notation, is URL-encoded because of its quotes and parentheses; with null props the parameter
   * is left out.
   */
  static String[] admin(String pCdAction, String pAccount, String pCdmProps) throws Exception {
    return get("/u/adminUser?cdaction=" + pCdAction + "&param=" + pAccount
        + (pCdmProps == null ? "" : "&userProps=" + URLEncoder.encode(pCdmProps, StandardCharsets.UTF_8)));
  }

  @Test
  void adminUserManagesAccountsThatTheServletAuthenticates() throws Exception {
    // The Create response echoes the account, so its body must name both "alice" and the last name
    // "Martin".
    String[] vCreated = admin("Create", "alice", "(password'pw1'lastName'Martin')");
    assertEquals("200", vCreated[0], vCreated[1]);
    assertTrue(vCreated[1].contains("alice") && vCreated[1].contains("Martin"), vCreated[1]);
    assertTrue(admin("List", "", null)[1].contains("alice"));

    String[] vMe = getAs("alice", "pw1", "/u/adminUser?cdaction=CurrentUser");
    assertEquals("200", vMe[0], vMe[1]);
    assertTrue(vMe[1].contains("alice"), vMe[1]);
    // A wrong password is refused with 401, not with an error page.
    assertEquals("401", getAs("alice", "wrong", "/u/adminUser?cdaction=CurrentUser")[0]);

    // a user changes its own password; the properties it may change are listed in the service's config
    assertEquals("200", getAs("alice", "pw1", "/u/adminUser?cdaction=UpdateCurrentUser&userProps=" + URLEncoder.encode("(password'pw2')", StandardCharsets.UTF_8))[0]);
    // After UpdateCurrentUser the old password no longer logs in.
    assertEquals("401", getAs("alice", "pw1", "/u/adminUser?cdaction=CurrentUser")[0]);
    // A user may not grant itself isSuperAdmin: any status other than 200 passes, and Display then
    // confirms the flag was not stored.
    assertNotEquals("200", getAs("alice", "pw2", "/u/adminUser?cdaction=UpdateCurrentUser&userProps=" + URLEncoder.encode("(isSuperAdmin'true')", StandardCharsets.UTF_8))[0]);
    assertFalse(admin("Display", "alice", null)[1].contains("\"isSuperAdmin\":true"));

    // An admin Update sets the password directly, with no need for the old one.
    assertEquals("200", admin("Update", "alice", "(password'pw3')")[0]);
    assertEquals("200", getAs("alice", "pw3", "/u/adminUser?cdaction=CurrentUser")[0]);

    assertEquals("200", admin("Drop", "alice", null)[0]);
    // Once the account is dropped, its last password is refused.
    assertEquals("401", getAs("alice", "pw3", "/u/adminUser?cdaction=CurrentUser")[0]);
  }

  @Test
  void aDisabledAccountStaysDisabledWhenAnUpdateLeavesOutTheFlag() throws Exception {
    // An account created disabled is refused (401) even with its correct password.
    assertEquals("200", admin("Create", "carol", "(password'pw-c'isDisabled'true')")[0]);
    assertEquals("401", getAs("carol", "pw-c", "/u/adminUser?cdaction=CurrentUser")[0]);
    // An Update that leaves out isDisabled keeps the account disabled.
    assertEquals("200", admin("Update", "carol", "(lastName'Durand')")[0]);
    assertEquals("401", getAs("carol", "pw-c", "/u/adminUser?cdaction=CurrentUser")[0]);
    // Only an explicit isDisabled'false' enables the account again.
    assertEquals("200", admin("Update", "carol", "(isDisabled'false')")[0]);
    assertEquals("200", getAs("carol", "pw-c", "/u/adminUser?cdaction=CurrentUser")[0]);
    assertEquals("200", admin("Drop", "carol", null)[0]);
  }

  @Test
  void accountsSurviveAReopeningOfTheDatabase() throws Exception {
    assertEquals("200", admin("Create", "bob", "(password'pw-bob')")[0]);
    // This is the same "repos" driver that the servlet's user manager uses.
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    // storage closed: the next session loads it again from its files
    vDriver.close();
    // A new manager is built over the closed driver with null as its first argument; endInit must
    // run before getUser, and the thread-local database is opened for the lookup and closed in
    // finally.
    UserOdbMgr vMgr = new UserOdbMgr(null, vDriver);
    vMgr.endInit();
    vDriver.openThreadLocalDatabase();
    try {
      IUser vBob = vMgr.getUser("bob");
      assertNotNull(vBob);
      assertTrue(vBob.checkPassword("pw-bob"));
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
    // The servlet still authenticates bob after the driver was closed and reopened.
    assertEquals("200", getAs("bob", "pw-bob", "/u/adminUser?cdaction=CurrentUser")[0]);
  }
}
