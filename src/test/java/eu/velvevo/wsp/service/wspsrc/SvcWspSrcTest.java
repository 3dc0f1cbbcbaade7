package eu.velvevo.wsp.service.wspsrc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Items of a workspace through wspSrc (param = workspace code), in the database ("adminWsp"/"wspSrc") and the folder
 * ("adminWspFs"/"wspSrcFs") providers.
 */
class SvcWspSrcTest extends WebAppTestBase {

  static String[] post(String pPathAndQuery, String pBody) throws Exception {
    return send("POST", pPathAndQuery, "application/octet-stream", pBody.getBytes(StandardCharsets.UTF_8));
  }

  static String enc(String pValue) throws Exception {
    return URLEncoder.encode(pValue, "UTF-8");
  }

  /** Creates a workspace, returns its code. */
  static String createWsp(String pAdminSvc) throws Exception {
    String vTitle = "job17w" + System.nanoTime();
    String[] vResp = post("/u/" + pAdminSvc + "?cdaction=CreateWsp&createParams=" + enc("(title'" + vTitle + "'code'" + vTitle + "')"),
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    Matcher vM = Pattern.compile("<infoWsp[^>]* code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vM.find() && !vResp[1].contains("noWsp"), pAdminSvc + ": " + vResp[1]);
    return vM.group(1);
  }

  static String cdm(Map<String, Object> pObj) throws Exception {
    StringBuilder vSb = new StringBuilder();
    CdmSerializer.serializeCdmObject(pObj, vSb);
    return vSb.toString();
  }

  static String[] src(String pSvc, String pWsp, String pAction, String pRefUri, String pRefUris) throws Exception {
    return get("/u/" + pSvc + "?cdaction=" + pAction + "&param=" + enc(pWsp) + (pRefUri != null ? "&refUri=" + enc(pRefUri) : "")
        + (pRefUris != null ? "&refUris=" + enc(pRefUris) : "") + ("GetSrc".equals(pAction) ? "&format=stream&srcTrashed=false" : ""));
  }

  @Test
  void itemIsPutReadCopiedMovedRenamedAndDeleted() throws Exception {
    for (String[] vSvcs : new String[][] { { "adminWsp", "wspSrc" }, { "adminWspFs", "wspSrcFs" } }) {
      String vSvc = vSvcs[1];
      String vWsp = createWsp(vSvcs[0]);
      String[] vR = post("/u/" + vSvc + "?cdaction=PutSrc&param=" + enc(vWsp) + "&refUri=" + enc("/a/job17.txt"), "job17 text");
      assertEquals("200", vR[0], vSvc + " PutSrc: " + vR[1]);
      assertEquals("job17 text", src(vSvc, vWsp, "GetSrc", "/a/job17.txt", null)[1], vSvc);
      vR = src(vSvc, vWsp, "CopyTo", "/b", "/a/job17.txt");
      assertEquals("200 /b/job17.txt", vR[0] + " " + vR[1], vSvc + " CopyTo");
      assertEquals("job17 text", src(vSvc, vWsp, "GetSrc", "/b/job17.txt", null)[1], vSvc);
      vR = src(vSvc, vWsp, "Rename", "/b/job17r.txt", "/b/job17.txt");
      assertEquals("200", vR[0], vSvc + " Rename: " + vR[1]);
      vR = src(vSvc, vWsp, "MoveTo", "/c", "/b/job17r.txt");
      assertEquals("200 /c/job17r.txt", vR[0] + " " + vR[1], vSvc + " MoveTo");
      assertEquals("404", src(vSvc, vWsp, "GetSrc", "/b/job17r.txt", null)[0], vSvc + " moved away");
      assertEquals("job17 text", src(vSvc, vWsp, "GetSrc", "/c/job17r.txt", null)[1], vSvc);
      vR = src(vSvc, vWsp, "Delete", "/c/job17r.txt", null);
      assertEquals("200", vR[0], vSvc + " Delete: " + vR[1]);
      assertEquals("404", src(vSvc, vWsp, "GetSrc", "/c/job17r.txt", null)[0], vSvc + " deleted");
      if (vSvc.equals("wspSrc")) { // roles and fields: the database provider (the folder one has neither)
        String vQ = "/u/wspSrc?param=" + enc(vWsp) + "&refUri=" + enc("/a/job17.txt");
        Map<String, Object> vOpts = new LinkedHashMap<>();
        vOpts.put("guest", Map.of("allowedRoles", List.of("job17role")));
        vR = get(vQ + "&cdaction=SetSpecifiedRoles&options=" + enc(cdm(vOpts)));
        assertTrue(vR[1].contains("\"allowedRoles\":[\"job17role\"]"), vR[0] + vR[1]);
        vR = get(vQ + "&cdaction=UpdateFields&options=" + enc(cdm(Map.of("metaComment", "job17 note"))));
        assertEquals("200", vR[0], vR[1]);
        assertEquals("{\"metaComment\":\"job17 note\"}", get(vQ + "&cdaction=GetSrc&fields=metaComment")[1]);
        // air items, once the workspace has the property airIt
        vR = get("/u/adminWsp?cdaction=UpdateWspProps&param=" + enc(vWsp) + "&updateParams=" + enc("(airIt'true')"));
        assertEquals("200", vR[0], vR[1]);
        vR = post("/u/wspSrc?cdaction=CreateAirItem&param=" + enc(vWsp) + "&fields=srcUri&options=" + enc("(srcContentName'job17air.txt')"), "job17 air");
        Matcher vM = Pattern.compile("\"srcUri\":\"(/~air/[^/\"]+/job17air.txt)\"").matcher(vR[1]);
        assertTrue(vM.find(), vR[0] + vR[1]);
        assertEquals("job17 air", src(vSvc, vWsp, "GetSrc", vM.group(1), null)[1]);
        post("/u/wspSrc?cdaction=PutSrc&param=" + enc(vWsp) + "&refUri=" + enc("/a/job17m.txt"), "job17 moved");
        vR = get("/u/wspSrc?cdaction=MoveToAir&param=" + enc(vWsp) + "&fields=srcUri&refUris=" + enc("/a/job17m.txt"));
        vM = Pattern.compile("\"srcUri\":\"(/~air/[^/\"]+/job17m.txt)\"").matcher(vR[1]);
        assertTrue(vM.find(), vR[0] + vR[1]);
        assertEquals("job17 moved", src(vSvc, vWsp, "GetSrc", vM.group(1), null)[1]);
        assertEquals("404", src(vSvc, vWsp, "GetSrc", "/a/job17m.txt", null)[0]);
      }
      vR = src(vSvc, vWsp, "Duplicate", "/a/job17d.txt", "/a/job17.txt");
      assertEquals("job17 text", src(vSvc, vWsp, "GetSrc", "/a/job17d.txt", null)[1], vSvc + " Duplicate: " + vR[1]);
      // error paths: an item that exists already (Duplicate fails instead of merging), an unknown workspace
      vR = src(vSvc, vWsp, "Duplicate", "/a/job17d.txt", "/a/job17.txt");
      assertEquals("500", vR[0], vSvc + " Duplicate onto an existing item: " + vR[1]);
      vR = src(vSvc, "job17NoSuchWsp", "GetSrc", "/a/job17.txt", null);
      assertEquals("500", vR[0], vSvc + " unknown wsp: " + vR[1]);
    }
  }
}
