/*
 * Drives workspace services over HTTP with helpers borrowed from WspServicesFolderTest and
 * SvcAdminPackTest. Each test makes its own workspaces with CreateWsp and puts content with
 * PutSrc, then calls a service and checks either its answer or a field read back through GetSrc,
 * along with the error text each bad request must carry. The brick test installs a pack and
 * uninstalls it in finally; the other workspaces are named per run or given codes by the server.
 */
package eu.velvevo.wsp.service;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackTest;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * export, brick, drv (universe services) and the workspace services lifeCycle and resp that a workspace's type declares
 * (reached at /wsp/<workspace code>/<service code>), on workspaces made by adminWsp / adminWspFs.
 */
class WspExportBrickDrvLifeCycleTest extends WebAppTestBase {

  /**
   * A workspace type with two services; the submit transition lists draft and ~none as its start,
   * so a newly put item can take it and an item already in review can't.
   */
  static final String LC_TYPE = "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\">"
      + "<service code=\"lifeCycle\" type=\"eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle$Loader\"><lifeCycle>"
      + "<state code=\"draft\"/><state code=\"review\"/><transition code=\"submit\" from=\"draft ~none\" to=\"review\"/>"
      + "</lifeCycle></service><service code=\"resp\" type=\"eu.velvevo.wsp.wspsvc.responsibility.WspSvcResp$Loader\"/></wspType>";

  /**
   * ok, fails and enc delegate to WspServicesFolderTest so both test classes send and check
   * requests the same way.
   */
  static String[] ok(String pPathAndQuery) throws Exception {
    return WspServicesFolderTest.ok(pPathAndQuery);
  }

  static void fails(String pPathAndQuery, String pExpected) throws Exception {
    WspServicesFolderTest.fails(pPathAndQuery, pExpected);
  }

  static String enc(String pValue) throws Exception {
    return WspServicesFolderTest.enc(pValue);
  }

  /** @return the code of the workspace pAdmin made (the code attribute of its answer). */
  static String createWsp(String pAdmin, String pCreateParams, String pWspType) throws Exception {
    // The create params are encoded since their quotes and parentheses sit in the query string,
    // while the type XML goes as the body.
    String[] vResp = WspServicesFolderTest.send("POST", "/u/" + pAdmin + "?cdaction=CreateWsp&createParams=" + enc(pCreateParams), pWspType);
    // The code is taken from the infoWsp code attribute of the answer, so workspaces created
    // without a code in their params can still be addressed.
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    // The answer must be 200, must not mention noWsp and must carry a code; otherwise the body is
    // shown.
    assertTrue(vResp[0].equals("200") && !vResp[1].contains("noWsp") && vCode.find(), vResp[1]);
    return vCode.group(1);
  }

  static void put(String pWspSrc, String pWsp, String pUri, String pContent) throws Exception {
    String[] vResp = WspServicesFolderTest.send("POST", "/u/" + pWspSrc + "?cdaction=PutSrc&param=" + pWsp + "&refUri=" + enc(pUri), pContent);
    assertEquals("200", vResp[0], vResp[1]);
  }

  static String field(String pWsp, String pUri, String pField) throws Exception {
    // Returns the GetSrc body holding the requested field, which the tests search with contains.
    return ok("/u/wspSrc?cdaction=GetSrc&param=" + pWsp + "&refUri=" + enc(pUri) + "&fields=" + pField)[1];
  }

  @Test
  void exportZipsTheWorkspace() throws Exception {
    String vWsp = "export" + System.nanoTime();
    createWsp("adminWspFs", "(title'" + vWsp + "'code'" + vWsp + "')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrcFs", vWsp, "/exported/a.xml", "<doc>exported</doc>");
    Map<String, String> vEntries = new HashMap<String, String>();
    // exportFs streams a zip; each entry is read fully into a map from name to UTF-8 text, and
    // entry names carry no leading slash, so /exported/a.xml is stored as exported/a.xml.
    try (ZipInputStream vZip = new ZipInputStream(new URL(sBase + "/u/exportFs?param=" + vWsp + "&refUris=" + enc("/exported")).openStream())) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) vEntries.put(vEntry.getName(), new String(vZip.readAllBytes(), "UTF-8"));
    }
    assertEquals("<doc>exported</doc>", vEntries.get("exported/a.xml"), vEntries.toString());
    // Each failing call names its bad value: an unknown workspace, an unknown refUri, and a scope
    // that isn't accepted.
    fails("/u/exportFs?param=noWsp", "Workspace 'noWsp' unknown.");
    fails("/u/exportFs?param=" + vWsp + "&refUris=" + enc("/none"), "RefUri '/none' unknown.");
    fails("/u/exportFs?param=" + vWsp + "&scope=bad", "Export scope");
  }

  @Test
  void brickProviderServesTheResOfAnInstalledPack() throws Exception {
    String vId = "brickPack" + System.nanoTime();
    ByteArrayOutputStream vPack = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vPack)) {
      vZip.putNextEntry(new ZipEntry("packdesc"));
      // The pack declares one res with key brick, lang fr and version 1.2, and carries an entry
      // named after the key that holds its content.
      vZip.write(("<packdesc version=\"4.1\" title=\"brick pack\" idPack=\"" + vId + "\"><framework version=\"4.2.0\" minServerVersion=\"4.0\"/>"
          + "<resList><res key=\"brick\" lang=\"fr\" version=\"1.2\"/></resList></packdesc>").getBytes("UTF-8"));
      vZip.putNextEntry(new ZipEntry("brick"));
      vZip.write("brick content".getBytes("UTF-8"));
    }
    assertEquals("200", SvcAdminPackTest.post("/u/adminPack?cdaction=InstallPack", vPack.toByteArray())[0]);
    // The uninstall sits in finally so the pack is removed even when an assertion fails.
    try {
      // The brick service lists the res as version_lang.key, 1.2_fr.brick, and a version that
      // isn't installed answers 404.
      assertEquals("1.2_fr.brick\n", ok("/u/brick/brick/index.txt")[1]);
      assertEquals("brick content", ok("/u/brick/brick/1.2_fr.brick")[1]);
      assertEquals("404", get("/u/brick/brick/9.9_fr.brick")[0]);
    } finally {
      get("/u/adminPack?cdaction=UninstallPack&param=" + vId);
    }
  }

  @Test
  void drvMarksDoneThenDeletesAnOverride() throws Exception {
    String vMaster = createWsp("adminWsp", "(title'master')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrc", vMaster, "/item.xml", "<doc>master</doc>");
    // The derived workspace names its master through wspMaster with a drvAxis, so putting the same
    // uri in it creates an override of the master item.
    String vDrv = createWsp("adminWsp", "(wspMaster'" + vMaster + "'drvAxis'derived')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrc", vDrv, "/item.xml", "<doc>override</doc>");
    String vGet = "/u/wspSrc?cdaction=GetSrc&param=" + vDrv + "&refUri=" + enc("/item.xml") + "&format=stream";
    assertTrue(ok(vGet)[1].contains("override"));
    // A fresh override has drvSt overridenNew, MarkOverrideDone moves it to overridenDone, and
    // DeleteOverride removes it so GetSrc serves the master content again.
    assertTrue(field(vDrv, "/item.xml", "drvSt").contains("\"overridenNew\""));
    ok("/u/drv?cdaction=MarkOverrideDone&param=" + vDrv + "&refUris=" + enc("/item.xml"));
    assertTrue(field(vDrv, "/item.xml", "drvSt").contains("\"overridenDone\""), field(vDrv, "/item.xml", "drvSt"));
    ok("/u/drv?cdaction=DeleteOverride&param=" + vDrv + "&refUris=" + enc("/item.xml"));
    assertTrue(ok(vGet)[1].contains("master"), ok(vGet)[1]);
    fails("/u/drv?cdaction=DeleteOverride&param=" + vDrv + "&refUris=" + enc("/none.xml"), "RefUri '/none.xml' unknown.");
    // The master workspace is no derived one, so DeleteOverride on it fails with "is not in a
    // derived space".
    fails("/u/drv?cdaction=DeleteOverride&param=" + vMaster + "&refUris=" + enc("/item.xml"), "is not in a derived space");
  }

  @Test
  void lifeCycleAndRespServicesOfTheWorkspaceType() throws Exception {
    String vWsp = createWsp("adminWsp", "(title'lifeCycle')", LC_TYPE);
    put("wspSrc", vWsp, "/item.xml", "<doc>lc</doc>");
    String vLc = "/wsp/" + vWsp + "/lifeCycle?refUris=" + enc("/item.xml") + "&codeTransition=submit";
    ok(vLc);
    // The first submit moves the item to review, so the same call repeated is refused as not
    // applicable, and a call without codeTransition is refused before any transition is tried.
    assertTrue(field(vWsp, "/item.xml", "lcSt").contains("review"), field(vWsp, "/item.xml", "lcSt"));
    fails(vLc, "is not applicable");
    fails("/wsp/" + vWsp + "/lifeCycle?refUris=" + enc("/item.xml"), "Parameter codeTransition is missing.");
    // The resp service adds the user guest under the responsibility author, after which rspUsers
    // lists guest.
    ok("/wsp/" + vWsp + "/resp?refUris=" + enc("/item.xml") + "&resp=author&addUser=guest");
    assertTrue(field(vWsp, "/item.xml", "rspUsers").contains("guest"), field(vWsp, "/item.xml", "rspUsers"));
    fails("/wsp/" + vWsp + "/resp?refUris=" + enc("/none.xml") + "&resp=author&addUser=guest", "RefUri '/none.xml' unknown.");
    String[] vResp = get("/wsp/noWsp/resp?refUris=" + enc("/item.xml"));
    // An unknown workspace code in the /wsp path answers 404 with "Context id 'noWsp'" in the
    // body.
    assertTrue(vResp[0].equals("404") && vResp[1].contains("Context id 'noWsp'"), vResp[0] + vResp[1]);
  }
}
