/*
 * Sends GET requests to the ping service of the shared embedded webapp and checks status codes and
 * fragments of the body. It covers the versions reported, the refusal of a client core older than
 * the server's minimum, the minimum client version, and an unknown service answering 404.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The program starts from its web.xml and init-app XML, and the universe's ping service answers through ServletService.
 */
class PingServiceTest extends WebAppTestBase {

  @Test
  void pingAnswersTheVersionsTheServerAccepts() throws Exception {
    String[] vResp = get("/u/ping?cdaction=Ping");
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("\"serverVersion\":\"4.2.0\""), vResp[1]);
    assertTrue(vResp[1].contains("\"minCoreVersion\":\"4.2"), vResp[1]);
  }

  @Test
  void pingRefusesOnlyAClientOlderThanTheServerCore() throws Exception {
    String[] vSame = get("/u/ping?cdaction=Ping&param=4.2.0");
    assertEquals("200", vSame[0], vSame[1]);
    // the client's core version against the server's minimum
    String[] vOld = get("/u/ping?cdaction=Ping&param=3.9.1");
    assertEquals("500", vOld[0], vOld[1]);
    // The error body names both versions compared: the client's "3.9.1" as var1 and the server's
    // minimum "4.2" as var2.
    assertTrue(vOld[1].contains("var1=\"3.9.1\" var2=\"4.2\""), vOld[1]);
  }

  @Test
  void getServerInfoAnswersTheMinimumClientVersion() throws Exception {
    String[] vResp = get("/u/ping?cdaction=GetServerInfo");
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("\"minClientVersion\":\"4.0.0\""), vResp[1]);
  }

  @Test
  void unknownServiceAnswersAnErrorStatusWithoutStackTrace() throws Exception {
    String[] vResp = get("/u/noSuchService?cdaction=Ping");
    assertEquals("404", vResp[0], vResp[1]);
    // "at eu.velvevo" would begin a stack-frame line of the program's own classes, so its absence
    // shows that no trace reached the body.
    assertFalse(vResp[1].contains("at eu.velvevo"), vResp[1]);
  }
}
