package com.velvevo.m.co.univers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * Permissions of the universe (initApp.xml): the user "guest", role "guest", has the permissions under "use" only;
 * the anonymous user is super-admin.
 */
class UniversePermissionTest extends WebAppTestBase {

  static String[] getAs(String pUser, String pPassword, String pPath) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(sBase + pPath).openConnection();
    vCon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((pUser + ":" + pPassword).getBytes(StandardCharsets.UTF_8)));
    int vStatus = vCon.getResponseCode();
    InputStream vIn = vStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    if (vIn != null) vIn.transferTo(vOut);
    return new String[] { String.valueOf(vStatus), vOut.toString(StandardCharsets.UTF_8) };
  }

  @Test
  void aUserIsRefusedWhatItsRolesDoNotAllow() throws Exception {
    assertEquals("200", getAs("guest", "guest", "/u/ping?cdaction=GetServerInfo")[0]);
    String[] vResp = getAs("guest", "guest", "/u/ping?cdaction=ReadLogs");
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("dialog.ping#ReadLogs"), vResp[1]);
    assertEquals("200", get("/u/ping?cdaction=ReadLogs")[0]);
    assertEquals("401", getAs("guest", "wrong", "/u/ping?cdaction=GetServerInfo")[0]);
  }
}
