/*
 * Exercises the life of one workspace item through the wspSrc actions, once per provider pair: an
 * admin service creates a workspace, then the item is put, read, copied, renamed, moved and
 * deleted, with role, field and air-item actions tried only on the database provider. The static
 * helpers build the requests and are shared with other tests of the package: createWsp makes a
 * workspace with a unique code, src builds a GET for any action, and post sends raw bytes.
 */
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

  /**
   * Sends pBody, UTF-8 encoded, as an application/octet-stream POST; used both for item contents
   * and, in createWsp, for the workspace type XML.
   */
  static String[] post(String pPathAndQuery, String pBody) throws Exception {
    return send("POST", pPathAndQuery, "application/octet-stream", pBody.getBytes(StandardCharsets.UTF_8));
  }

  static String enc(String pValue) throws Exception {
    return URLEncoder.encode(pValue, "UTF-8");
  }

  /** Creates a workspace, returns its code. */
  static String createWsp(String pAdminSvc) throws Exception {
    // nanoTime makes title and code unique for each call, so both providers and repeated runs get
    // fresh workspaces.
    String vTitle = "wspSrc" + System.nanoTime();
    String[] vResp = post("/u/" + pAdminSvc + "?cdaction=CreateWsp&createParams=" + enc("(title'" + vTitle + "'code'" + vTitle + "')"),
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    // [^>]* lets other attributes come before code; an answer that mentions noWsp is taken as a
    // failed creation.
    Matcher vM = Pattern.compile("<infoWsp[^>]* code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && vM.find() && !vResp[1].contains("noWsp"), pAdminSvc + ": " + vResp[1]);
    return vM.group(1);
  }

  static String cdm(Map<String, Object> pObj) throws Exception {
    StringBuilder vSb = new StringBuilder();
    CdmSerializer.serializeCdmObject(pObj, vSb);
    return vSb.toString();
  }

  /**
   * pRefUri and pRefUris are left out of the query when null; GetSrc also asks for the stream
   * format without trashed items, so element 1 of the answer is the item's bare content, e.g.
   * "item text".
   */
  static String[] src(String pSvc, String pWsp, String pAction, String pRefUri, String pRefUris) throws Exception {
    return get("/u/" + pSvc + "?cdaction=" + pAction + "&param=" + enc(pWsp) + (pRefUri != null ? "&refUri=" + enc(pRefUri) : "")
        + (pRefUris != null ? "&refUris=" + enc(pRefUris) : "") + ("GetSrc".equals(pAction) ? "&format=stream&srcTrashed=false" : ""));
  }

  @Test
  void itemIsPutReadCopiedMovedRenamedAndDeleted() throws Exception {
    // Each pair is the admin service that creates the workspace and the item service that works on
    // it; vSvcs[1] picks the latter.
    for (String[] vSvcs : new String[][] { { "adminWsp", "wspSrc" }, { "adminWspFs", "wspSrcFs" } }) {
      String vSvc = vSvcs[1];
      String vWsp = createWsp(vSvcs[0]);
      String[] vR = post("/u/" + vSvc + "?cdaction=PutSrc&param=" + enc(vWsp) + "&refUri=" + enc("/a/item.txt"), "item text");
      assertEquals("200", vR[0], vSvc + " PutSrc: " + vR[1]);
      assertEquals("item text", src(vSvc, vWsp, "GetSrc", "/a/item.txt", null)[1], vSvc);
      vR = src(vSvc, vWsp, "CopyTo", "/b", "/a/item.txt");
      // CopyTo answers the new item's URI: /a/item.txt copied into /b becomes /b/item.txt.
      assertEquals("200 /b/item.txt", vR[0] + " " + vR[1], vSvc + " CopyTo");
      assertEquals("item text", src(vSvc, vWsp, "GetSrc", "/b/item.txt", null)[1], vSvc);
      // Rename takes the new URI in refUri and the item to rename in refUris.
      vR = src(vSvc, vWsp, "Rename", "/b/renamed.txt", "/b/item.txt");
      assertEquals("200", vR[0], vSvc + " Rename: " + vR[1]);
      vR = src(vSvc, vWsp, "MoveTo", "/c", "/b/renamed.txt");
      assertEquals("200 /c/renamed.txt", vR[0] + " " + vR[1], vSvc + " MoveTo");
      assertEquals("404", src(vSvc, vWsp, "GetSrc", "/b/renamed.txt", null)[0], vSvc + " moved away");
      assertEquals("item text", src(vSvc, vWsp, "GetSrc", "/c/renamed.txt", null)[1], vSvc);
      vR = src(vSvc, vWsp, "Delete", "/c/renamed.txt", null);
      assertEquals("200", vR[0], vSvc + " Delete: " + vR[1]);
      assertEquals("404", src(vSvc, vWsp, "GetSrc", "/c/renamed.txt", null)[0], vSvc + " deleted");
      if (vSvc.equals("wspSrc")) { // roles and fields: the database provider (the folder one has neither)
        String vQ = "/u/wspSrc?param=" + enc(vWsp) + "&refUri=" + enc("/a/item.txt");
        Map<String, Object> vOpts = new LinkedHashMap<>();
        // The options map an account to its allowed roles, serialized by cdm; the answer echoes
        // the list back as JSON.
        vOpts.put("guest", Map.of("allowedRoles", List.of("reviewer")));
        vR = get(vQ + "&cdaction=SetSpecifiedRoles&options=" + enc(cdm(vOpts)));
        assertTrue(vR[1].contains("\"allowedRoles\":[\"reviewer\"]"), vR[0] + vR[1]);
        vR = get(vQ + "&cdaction=UpdateFields&options=" + enc(cdm(Map.of("metaComment", "a note"))));
        assertEquals("200", vR[0], vR[1]);
        assertEquals("{\"metaComment\":\"a note\"}", get(vQ + "&cdaction=GetSrc&fields=metaComment")[1]);
        // air items, once the workspace has the property airIt
        vR = get("/u/adminWsp?cdaction=UpdateWspProps&param=" + enc(vWsp) + "&updateParams=" + enc("(airIt'true')"));
        assertEquals("200", vR[0], vR[1]);
        // The answer's srcUri sits under /~air/ and one generated segment, and keeps the content
        // name given in the options.
        vR = post("/u/wspSrc?cdaction=CreateAirItem&param=" + enc(vWsp) + "&fields=srcUri&options=" + enc("(srcContentName'air.txt')"), "air text");
        Matcher vM = Pattern.compile("\"srcUri\":\"(/~air/[^/\"]+/air.txt)\"").matcher(vR[1]);
        assertTrue(vM.find(), vR[0] + vR[1]);
        assertEquals("air text", src(vSvc, vWsp, "GetSrc", vM.group(1), null)[1]);
        post("/u/wspSrc?cdaction=PutSrc&param=" + enc(vWsp) + "&refUri=" + enc("/a/moved.txt"), "moved text");
        vR = get("/u/wspSrc?cdaction=MoveToAir&param=" + enc(vWsp) + "&fields=srcUri&refUris=" + enc("/a/moved.txt"));
        vM = Pattern.compile("\"srcUri\":\"(/~air/[^/\"]+/moved.txt)\"").matcher(vR[1]);
        assertTrue(vM.find(), vR[0] + vR[1]);
        assertEquals("moved text", src(vSvc, vWsp, "GetSrc", vM.group(1), null)[1]);
        // MoveToAir leaves nothing at the old URI.
        assertEquals("404", src(vSvc, vWsp, "GetSrc", "/a/moved.txt", null)[0]);
      }
      // /a/item.txt is still there: only its copy was renamed, moved and deleted.
      vR = src(vSvc, vWsp, "Duplicate", "/a/copy.txt", "/a/item.txt");
      assertEquals("item text", src(vSvc, vWsp, "GetSrc", "/a/copy.txt", null)[1], vSvc + " Duplicate: " + vR[1]);
      // error paths: an item that exists already (Duplicate fails instead of merging), an unknown workspace
      vR = src(vSvc, vWsp, "Duplicate", "/a/copy.txt", "/a/item.txt");
      assertEquals("500", vR[0], vSvc + " Duplicate onto an existing item: " + vR[1]);
      vR = src(vSvc, "noSuchWsp", "GetSrc", "/a/item.txt", null);
      assertEquals("500", vR[0], vSvc + " unknown wsp: " + vR[1]);
    }
  }
}
