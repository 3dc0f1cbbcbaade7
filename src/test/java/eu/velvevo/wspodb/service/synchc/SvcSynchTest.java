package eu.velvevo.wspodb.service.synchc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.wspodb.synch.entity.livenode.LiveNodeEntityDatas;
import eu.velvevo.wspodb.synch.util.SynchInput;
import eu.velvevo.wspodb.synch.util.SynchOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

  static String createWsp(String pUniv, String pTitle) throws Exception {
    String vParams = URLEncoder.encode("(title'" + pTitle + "'code'" + pTitle + "')", "UTF-8");
    byte[][] vWsp = post(url(pUniv, "/u/adminWsp?cdaction=CreateWsp&createParams=" + vParams), "text/xml",
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>".getBytes(StandardCharsets.UTF_8));
    Matcher vCode = Pattern.compile("code=\"([^\"]+)\"").matcher(new String(vWsp[1], StandardCharsets.UTF_8));
    assertTrue(vCode.find(), new String(vWsp[1], StandardCharsets.UTF_8));
    return vCode.group(1);
  }

  static byte[][] post(String pUrl, String pContentType, byte[] pBody) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(pUrl).openConnection();
    if (pBody != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", pContentType);
      vCon.getOutputStream().write(pBody);
    }
    int vStatus = vCon.getResponseCode();
    InputStream vIn = vStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    if (vIn != null) vIn.transferTo(vOut);
    return new byte[][] { String.valueOf(vStatus).getBytes(), vOut.toByteArray() };
  }

  static String createServer(String pTitle) throws Exception {
    return createServer(null, pTitle);
  }

  /** @return the url of a service of the universe main (pUniv null) or of the client universe synchc (own database) */
  static String url(String pUniv, String pPathAndQuery) {
    return (pUniv == null ? sBase : sBase.replace("/s/main", "/s/" + pUniv)) + pPathAndQuery;
  }

  static String[] getIn(String pUniv, String pPathAndQuery) throws Exception {
    byte[][] vResp = post(url(pUniv, pPathAndQuery), null, null);
    return new String[] { new String(vResp[0]), new String(vResp[1], StandardCharsets.UTF_8) };
  }

  static String createServer(String pUniv, String pTitle) throws Exception {
    String[] vResp = getIn(pUniv, "/u/synchC?cdaction=CreateServer&title=" + pTitle + "&url=" + URLEncoder.encode(sBase + "/u/synchS", "UTF-8"));
    assertEquals("200", vResp[0], vResp[1]);
    Matcher vId = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)").matcher(vResp[1]);
    assertTrue(vResp[1].contains(pTitle) && vId.find(), vResp[1]);
    return vId.group(1);
  }

  @Test
  void serverIsCreatedListedAndConnected() throws Exception {
    String vId = createServer("job20srv");
    String[] vList = get("/u/synchC?cdaction=ListServers");
    assertTrue(vList[0].equals("200") && vList[1].contains("job20srv"), vList[1]);
    String[] vConn = get("/u/synchC?cdaction=ConnectServer&serverId=" + vId + "&account=guest&password=guest");
    assertEquals("200", vConn[0], vConn[1]);
    String[] vInfo = get("/u/synchC?cdaction=GetServerInfo&serverId=" + vId);
    assertTrue(vInfo[1].contains("\"connected\""), vInfo[1]);
    assertEquals("200", get("/u/synchC?cdaction=DisconnectServer&serverId=" + vId)[0]);
  }

  @Test
  void wrongPasswordAndUnknownServerAreRefused() throws Exception {
    String vId = createServer("job20bad");
    get("/u/synchC?cdaction=ConnectServer&serverId=" + vId + "&account=guest&password=job20wrong");
    String[] vInfo = get("/u/synchC?cdaction=GetServerInfo&serverId=" + vId);
    assertTrue(vInfo[1].contains("\"needAuth\""), vInfo[1]);
    assertEquals("500", get("/u/synchC?cdaction=ConnectServer&serverId=987654&account=guest&password=guest")[0]);
  }

  @Test
  void serverExportsAWorkspaceAndClientChecksItOutAndIn() throws Exception {
    String vWspCd = createWsp(null, "job20wsp");

    // the server exchange: an update request for the workspace root, answered with its title
    ByteArrayOutputStream vReq = new ByteArrayOutputStream();
    SynchOutput vOut = new SynchOutput();
    vOut.setOutputStream(vReq);
    vOut.writeStartDocument();
    vOut.writeStartElement("updateReq");
    vOut.writeAttribute("version", "1");
    vOut.writeStartElement("liveNode");
    vOut.writeAttribute("objId", vWspCd);
    vOut.writeAttrLong("lastServerStamp", Long.MIN_VALUE);
    vOut.writeAttribute("wspCd", vWspCd);
    vOut.writeAttribute("srcUri", "");
    vOut.writeEndElement();
    vOut.writeEndElement();
    vOut.writeEndDocument();
    vOut.close();
    byte[][] vResp = post(url(null, "/u/synchS"), "application/fastinfoset", vReq.toByteArray());
    assertEquals("200", new String(vResp[0]), new String(vResp[1], StandardCharsets.UTF_8));
    SynchInput vIn = new SynchInput();
    vIn.setInputStream(new ByteArrayInputStream(vResp[1]));
    vIn.nextTag();
    assertEquals("updateResp", vIn.getLocalName());
    vIn.nextTag();
    assertEquals("liveNode", vIn.getLocalName());
    LiveNodeEntityDatas vDatas = new LiveNodeEntityDatas();
    vDatas.readDatas(vIn, false);
    assertEquals("job20wsp", vDatas.fWspTitle);

    // through the client universe "synchc": check out into its database, check in a workspace made there
    String vId = createServer("synchc", "job20co");
    String[] vCo = getIn("synchc", "/u/synchC?cdaction=CheckOutWsp&serverId=" + vId + "&param=" + vWspCd);
    assertEquals("200", vCo[0], vCo[1]);
    String[] vList = getIn("synchc", "/u/adminWsp?cdaction=List");
    assertTrue(vList[1].contains(vWspCd) && vList[1].contains("job20wsp"), vList[1]);
    // scIds are counters of each database: a workspace made in synchc may carry the code of one of main (then the server
    // rejects its check-in as a conflict); take the first that main doesn't have
    String vMainList = get("/u/adminWsp?cdaction=List")[1], vNewCd = null;
    for (int i = 0; i < 200 && (vNewCd == null || vMainList.contains(vNewCd)); i++) vNewCd = createWsp("synchc", "job20ci" + i);
    String[] vCi = getIn("synchc", "/u/synchC?cdaction=CheckInWsp&serverId=" + vId + "&param=" + vNewCd);
    assertEquals("200", vCi[0], vCi[1]);
    vList = get("/u/adminWsp?cdaction=List");
    assertTrue(vList[1].contains("code=\"" + vNewCd + "\" title=\"job20ci"), vList[1]);
    // a change made in synchc, checked in again
    String vTitle = URLEncoder.encode("(title'job20changed')", "UTF-8");
    assertEquals("200", getIn("synchc", "/u/adminWsp?cdaction=UpdateWspProps&param=" + vNewCd + "&updateParams=" + vTitle)[0]);
    vCi = getIn("synchc", "/u/synchC?cdaction=CheckInWsp&serverId=" + vId + "&param=" + vNewCd);
    assertEquals("200", vCi[0], vCi[1]);
    vList = get("/u/adminWsp?cdaction=List");
    assertTrue(vList[1].contains("code=\"" + vNewCd + "\" title=\"job20changed\""), vList[1]);
  }
}
