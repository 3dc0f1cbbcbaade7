package eu.velvevo.wsp.service.liveCollab;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * liveCollab (initApp.xml): Connect starts the LiveCollab server (the Node.js stand-in of stubs/liveCollab) and answers a token that
 * the server was given, ReconnectServer starts a new server; the server's permission checks are answered on a workspace of "repos".
 */
class SvcLiveCollabTest extends WebAppTestBase {

  /** A WebSocket client of the LiveCollab server, with the messages it received. */
  static class Client implements WebSocket.Listener {
    final BlockingQueue<String> fIn = new LinkedBlockingQueue<>();
    /**
     * Collects the fragments of one text message until pLast, then queues the whole message.
     */
    final StringBuilder fPart = new StringBuilder();
    WebSocket fWs;

    @Override
    public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
      fPart.append(pData);
      if (pLast) {
        fIn.add(fPart.toString());
        fPart.setLength(0);
      }
      // Each onText must ask for the next message; without this call, no further message is
      // delivered.
      pWs.request(1);
      // Returning null lets pData be reclaimed at once, which is fine because its text was already
      // appended.
      return null;
    }

    String next() throws Exception {
      // Waits at most 10 s, so a silent server fails the test instead of hanging it.
      String vMsg = fIn.poll(10, TimeUnit.SECONDS);
      assertNotNull(vMsg, "no answer of the LiveCollab server");
      return vMsg;
    }

    String join(String pWsp) throws Exception {
      // join waits for the send to complete; a new sendText may not start before the previous one
      // has completed.
      fWs.sendText("{\"type\":\"join\",\"wspCd\":\"" + pWsp + "\"}", true).join();
      return next();
    }
  }

  /** @return {token, wsUrl} of Connect's answer (as pUser, or anonymous if null). */
  static String[] connect(String pUser) throws Exception {
    String vPath = "/u/liveCollab?cdaction=Connect";
    String[] vResp = pUser == null ? get(vPath) : getAs(pUser, pUser, vPath);
    // The token has the 36-character UUID form, and matches requires the whole body to be exactly
    // this object.
    Matcher vM = Pattern.compile("\\{\"token\":\"([-0-9a-f]{36})\",\"wsUrl\":\"([^\"]+)\"\\}").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vM.matches(), vResp[0] + " " + vResp[1]);
    return new String[] { vM.group(1), vM.group(2) };
  }

  /** Opens a WebSocket to the server with the token of pConnect. */
  static Client open(String[] pConnect) throws Exception {
    Client vClient = new Client();
    // A refused handshake makes get throw ExecutionException, which the tests below expect for
    // unknown tokens.
    vClient.fWs = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(pConnect[1] + "?token=" + pConnect[0]), vClient)
        .get(10, TimeUnit.SECONDS);
    return vClient;
  }

  /** @return the string value of pKey in the server's message pMsg. */
  static String field(String pMsg, String pKey) {
    // Reads only string values, and only the first occurrence of pKey.
    Matcher vM = Pattern.compile("\"" + pKey + "\":\"([^\"]*)\"").matcher(pMsg);
    assertTrue(vM.find(), pMsg);
    return vM.group(1);
  }

  static String createWsp() throws Exception {
    String[] vResp = send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=(title'liveCollabWsp')", "text/xml",
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>".getBytes(StandardCharsets.UTF_8));
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vCode.find(), vResp[1]);
    return vCode.group(1);
  }

  @Test
  void connectGivesTheStartedServerATokenAndReconnectRestartsIt() throws Exception {
    String vWsp = createWsp();
    String[] vConnect = connect(null);
    assertEquals("ws://localhost:8120/ws", vConnect[1]);
    Client vClient = open(vConnect);
    // the server knows the client by the account the service gave with the token; a made-up token is known to no one
    assertEquals("anonymous", field(vClient.join(vWsp), "account"));
    // A token of zeros that the service never gave must be refused by the server.
    assertThrows(ExecutionException.class, () -> open(new String[] { "00000000-0000-0000-0000-000000000000", vConnect[1] }));

    // ReconnectServer: a new server process, which knows none of the tokens given before
    String[] vBefore = connect(null);
    assertEquals("200", get("/u/liveCollab?cdaction=ReconnectServer")[0]);
    // The token given before ReconnectServer is unknown to the new process.
    assertThrows(ExecutionException.class, () -> open(vBefore));
    // A token asked for after the restart works on the new server.
    open(connect(null)).fWs.abort();
    vClient.fWs.abort();
  }

  @Test
  void underEnhancedSecurityConnectNeedsItsPermissionAndAnUnknownWorkspaceIsRefused() throws Exception {
    String vWsp = createWsp();
    get("/u/adminUser?cdaction=Create&param=noRole&userProps=(password'noRole')"); // a user without roles
    // The flag is static and shared by all tests, so it is reset in finally.
    ScSecurity.sEnhancedSecurity = true;
    try {
      String[] vResp = getAs("noRole", "noRole", "/u/liveCollab?cdaction=Connect");
      assertTrue(vResp[0].equals("500") && vResp[1].contains("dialog.liveCollab#Connect"), vResp[0] + " " + vResp[1]);
      // guest is expected to hold the permission that noRole lacks.
      Client vClient = open(connect("guest"));
      // the service can not answer the check on an unknown workspace: the server counts it refused once the next is answered
      vClient.fWs.sendText("{\"type\":\"join\",\"wspCd\":\"noWsp\"}", true).join();
      // The join on noWsp is sent without waiting, so its refusal arrives before the answer to
      // this join.
      String vRefused = vClient.join(vWsp);
      assertEquals("refused noWsp", field(vRefused, "type") + " " + field(vRefused, "wspCd"), vRefused);
      // the service answered the check of guest's permission on the workspace
      assertEquals("guest", field(vClient.next(), "account"));
      vClient.fWs.abort();
    } finally {
      ScSecurity.sEnhancedSecurity = false;
    }
  }
}
