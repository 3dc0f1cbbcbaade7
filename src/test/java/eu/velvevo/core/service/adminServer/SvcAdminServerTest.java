/*
 * Drives adminServer through GET requests on the shared embedded server. svc sends a cdaction with
 * an optional URL-encoded CDM parameter and requires status 200. The single test turns a trace on
 * and then off, checking each listing. It then starts a chrono, runs one database backup so the
 * chrono counts one call, and stops every chrono.
 */
package eu.velvevo.core.service.adminServer;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * The universe's adminServer service, through ServletService: server info, traces switched on and off, chronos.
 */
class SvcAdminServerTest extends WebAppTestBase {

  /**
   * The class whose trace is switched; the listings below key their entries by this exact name.
   */
  static final String TRACE = "eu.velvevo.commons.main.ServletBase";
  static final String CHRONO = "eu.velvevo.orient.tools.dump.DbFiles.saveDbCheckSum";

  static String svc(String pCdAction, String pCdm) throws Exception {
    String[] vResp = get("/u/adminServer?cdaction=" + pCdAction + (pCdm == null ? "" : "&param=" + URLEncoder.encode(pCdm, StandardCharsets.UTF_8)));
    assertEquals("200", vResp[0], vResp[1]);
    return vResp[1];
  }

  @Test
  void serverInfoTracesAndChronos() throws Exception {
    assertTrue(svc("GetServerInfo", null).contains("\"serverVersion\":\"4.2.0\""));
    // The enable and disable values are read as patterns, so the dots are escaped to match only
    // literal dots; the "(stop'.*')" below relies on the same reading to stop every chrono.
    String vOn = svc("UpdateTraces", "(enable'" + TRACE.replace(".", "\\.") + "')");
    assertTrue(vOn.contains("\"" + TRACE + "\":{\"enabled\":true"), vOn);
    assertTrue(svc("ListTraces", null).contains("\"" + TRACE + "\":{\"enabled\":true"));
    String vOff = svc("UpdateTraces", "(disable'" + TRACE.replace(".", "\\.") + "')");
    assertTrue(vOff.contains("\"" + TRACE + "\":{\"enabled\":false"), vOff);
    assertFalse(svc("ListTraces", "(enabled'true')").contains(TRACE));
    // the chrono of the checksum a database backup saves: started, it measures the next backup; stopped, it is listed off
    backup();
    String vStarted = svc("UpdateChronos", "(start'" + CHRONO.replace(".", "\\.") + "')");
    assertTrue(vStarted.contains("\"" + CHRONO + "\":{\"enabled\":true"), vStarted);
    // The first backup ran before the chrono started, so this one is the only call it should have
    // counted.
    backup();
    String vList = svc("ListChronos", null);
    // The pattern needs enabled true as the entry's first field and "count":1 later in the same
    // entry; [^}]* keeps the match from running into the next entry.
    assertTrue(Pattern.compile(Pattern.quote("\"" + CHRONO + "\":{\"enabled\":true,") + "[^}]*\"count\":1,").matcher(vList).find(), vList);
    String vStopped = svc("UpdateChronos", "(stop'.*')");
    assertTrue(vStopped.contains("\"" + CHRONO + "\":{\"enabled\":false"), vStopped);
    assertFalse(svc("ListChronos", "(enabled'true')").contains(CHRONO));
  }

  /** A backup of the database "repos", ended. */
  static void backup() throws Exception {
    assertEquals("200", get("/u/adminOdb?cdaction=BackupDb")[0]);
    assertEquals("200", get("/u/adminOdb?cdaction=EndBackup")[0]);
  }
}
