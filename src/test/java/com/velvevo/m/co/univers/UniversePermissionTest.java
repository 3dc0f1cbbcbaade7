package com.velvevo.m.co.univers;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * Permissions of the universe (initApp.xml): the user "guest", role "guest", has the permissions under "use" only;
 * the anonymous user is super-admin.
 */
class UniversePermissionTest extends WebAppTestBase {

  @Test
  void aUserIsRefusedWhatItsRolesDoNotAllow() throws Exception {
    assertEquals("200", getAs("guest", "guest", "/u/ping?cdaction=GetServerInfo")[0]);
    String[] vResp = getAs("guest", "guest", "/u/ping?cdaction=ReadLogs");
    // A refused action answers 500, and the body names the missing permission,
    // dialog.ping#ReadLogs.
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("dialog.ping#ReadLogs"), vResp[1]);
    // Anonymous is super-admin, so the same action passes.
    assertEquals("200", get("/u/ping?cdaction=ReadLogs")[0]);
    // A wrong password is refused with 401, before any permission check.
    assertEquals("401", getAs("guest", "wrong", "/u/ping?cdaction=GetServerInfo")[0]);
  }
}
