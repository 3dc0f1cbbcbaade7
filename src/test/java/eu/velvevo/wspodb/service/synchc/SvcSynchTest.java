package eu.velvevo.wspodb.service.synchc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Synchronisation in one program: the client service synchC (of the universe main, and of the universe synchc with its own
 * database) talks over HTTP (Fast Infoset) to the server service synchS of main, on the workspaces of "repos".
 */
class SvcSynchTest extends WebAppTestBase {

  /** A request to the universe main (pUniv null) or to the client universe synchc; pBody null: a GET. @return {status, body} */
  static String[] in(String pUniv, String pPathAndQuery, String pBody) throws Exception {
    String vBase = pUniv == null ? sBase : sBase.replace("/s/main", "/s/" + pUniv);
    HttpURLConnection vCon = (HttpURLConnection) new URL(vBase + pPathAndQuery).openConnection();
    if (pBody != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "text/xml");
      vCon.getOutputStream().write(pBody.getBytes(StandardCharsets.UTF_8));
    }
    return answer(vCon);
  }

  static String group(String pRegex, String pText) {
    Matcher vM = Pattern.compile(pRegex).matcher(pText);
    assertTrue(vM.find(), pText);
    return vM.group(1);
  }

  static String createWsp(String pUniv, String pTitle) throws Exception {
    String vParams = URLEncoder.encode("(title'" + pTitle + "')", "UTF-8");
    return group("code=\"([^\"]+)\"", in(pUniv, "/u/adminWsp?cdaction=CreateWsp&createParams=" + vParams,
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>")[1]);
  }

  static String createServer(String pUniv, String pTitle) throws Exception {
    String[] vResp = in(pUniv, "/u/synchC?cdaction=CreateServer&title=" + pTitle + "&url=" + URLEncoder.encode(sBase + "/u/synchS", "UTF-8"), null);
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains(pTitle), vResp[1]);
    return group("\"id\"\\s*:\\s*(-?\\d+)", vResp[1]);
  }

  @Test
  void serverIsCreatedListedAndConnected() throws Exception {
    String vId = createServer(null, "listedServer");
    String[] vList = get("/u/synchC?cdaction=ListServers");
    assertTrue(vList[0].equals("200") && vList[1].contains("listedServer"), vList[1]);
    String[] vConn = get("/u/synchC?cdaction=ConnectServer&serverId=" + vId + "&account=guest&password=guest");
    assertEquals("200", vConn[0], vConn[1]);
    assertTrue(get("/u/synchC?cdaction=GetServerInfo&serverId=" + vId)[1].contains("\"connected\""));
    assertEquals("200", get("/u/synchC?cdaction=DisconnectServer&serverId=" + vId)[0]);
  }

  @Test
  void wrongPasswordAndUnknownServerAreRefused() throws Exception {
    String vId = createServer(null, "badPasswordServer");
    get("/u/synchC?cdaction=ConnectServer&serverId=" + vId + "&account=guest&password=wrong");
    String[] vInfo = get("/u/synchC?cdaction=GetServerInfo&serverId=" + vId);
    assertTrue(vInfo[1].contains("\"needAuth\""), vInfo[1]);
    assertEquals("500", get("/u/synchC?cdaction=ConnectServer&serverId=987654&account=guest&password=guest")[0]);
  }

  @Test
  void workspaceIsCheckedOutChangedAndCheckedIn() throws Exception {
    String vWspCd = createWsp(null, "checkedOutWsp");
    String vId = createServer("synchc", "checkOutServer");
    String[] vCo = in("synchc", "/u/synchC?cdaction=CheckOutWsp&serverId=" + vId + "&param=" + vWspCd, null);
    assertEquals("200", vCo[0], vCo[1]);
    String vList = in("synchc", "/u/adminWsp?cdaction=List", null)[1];
    assertTrue(vList.contains("code=\"" + vWspCd + "\" title=\"checkedOutWsp\""), vList);

    // changed in synchc, checked back in: main gets the new title
    String vTitle = URLEncoder.encode("(title'changedTitle')", "UTF-8");
    assertEquals("200", in("synchc", "/u/adminWsp?cdaction=UpdateWspProps&param=" + vWspCd + "&updateParams=" + vTitle, null)[0]);
    String[] vCi = in("synchc", "/u/synchC?cdaction=CheckInWsp&serverId=" + vId + "&param=" + vWspCd, null);
    assertEquals("200", vCi[0], vCi[1]);
    vList = get("/u/adminWsp?cdaction=List")[1];
    assertTrue(vList.contains("code=\"" + vWspCd + "\" title=\"changedTitle\""), vList);
    // checked in again unchanged: the workspace node comes without its wsp block, and is read up to its own end
    vCi = in("synchc", "/u/synchC?cdaction=CheckInWsp&serverId=" + vId + "&param=" + vWspCd, null);
    assertFalse(vCi[1].contains("Exception"), vCi[1]);

    // a workspace made in synchc has a code of its own (scIds differ between databases): checked in, main creates it
    String vNewCd = createWsp("synchc", "newWsp");
    assertEquals("200", in("synchc", "/u/synchC?cdaction=CheckInWsp&serverId=" + vId + "&param=" + vNewCd, null)[0]);
    vList = get("/u/adminWsp?cdaction=List")[1];
    assertTrue(vList.contains("code=\"" + vNewCd + "\" title=\"newWsp\""), vList);
  }

  @Test
  void serverPropsAreChangedAndAnUnknownServerRefused() throws Exception {
    String vSet = "/u/synchC?cdaction=SetServerProps&title=newTitle&additionalProps=" + URLEncoder.encode("(extra'v')", "UTF-8") + "&serverId=";
    String[] vResp = get(vSet + createServer(null, "oldTitle"));
    assertTrue(vResp[1].contains("\"title\":\"newTitle\",\"additionalProps\":{\"extra\":\"v\"}"), vResp[1]);
    assertTrue(get("/u/synchC?cdaction=ListServers")[1].contains("\"title\":\"newTitle\""));
    vResp = get(vSet + "987654");
    assertTrue(vResp[0].equals("500") && vResp[1].contains("ServerSynch not found"), vResp[1]);
  }
}
