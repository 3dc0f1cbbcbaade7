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
class WspServicesJob18sTest extends WebAppTestBase {

  static final String LC_TYPE = "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\">"
      + "<service code=\"lifeCycle\" type=\"eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle$Loader\"><lifeCycle>"
      + "<state code=\"draft\"/><state code=\"review\"/><transition code=\"submit\" from=\"draft ~none\" to=\"review\"/>"
      + "</lifeCycle></service><service code=\"resp\" type=\"eu.velvevo.wsp.wspsvc.responsibility.WspSvcResp$Loader\"/></wspType>";

  static String[] ok(String pPathAndQuery) throws Exception {
    return WspServicesJob18Test.ok(pPathAndQuery);
  }

  static void fails(String pPathAndQuery, String pExpected) throws Exception {
    WspServicesJob18Test.fails(pPathAndQuery, pExpected);
  }

  static String enc(String pValue) throws Exception {
    return WspServicesJob18Test.enc(pValue);
  }

  /** @return the code of the workspace pAdmin made (the code attribute of its answer). */
  static String createWsp(String pAdmin, String pCreateParams, String pWspType) throws Exception {
    String[] vResp = WspServicesJob18Test.send("POST", "/u/" + pAdmin + "?cdaction=CreateWsp&createParams=" + enc(pCreateParams), pWspType);
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vResp[0].equals("200") && !vResp[1].contains("noWsp") && vCode.find(), vResp[1]);
    return vCode.group(1);
  }

  static void put(String pWspSrc, String pWsp, String pUri, String pContent) throws Exception {
    String[] vResp = WspServicesJob18Test.send("POST", "/u/" + pWspSrc + "?cdaction=PutSrc&param=" + pWsp + "&refUri=" + enc(pUri), pContent);
    assertEquals("200", vResp[0], vResp[1]);
  }

  static String field(String pWsp, String pUri, String pField) throws Exception {
    return ok("/u/wspSrc?cdaction=GetSrc&param=" + pWsp + "&refUri=" + enc(pUri) + "&fields=" + pField)[1];
  }

  @Test
  void job18sExportZipsTheWorkspace() throws Exception {
    String vWsp = "job18s" + System.nanoTime();
    createWsp("adminWspFs", "(title'" + vWsp + "'code'" + vWsp + "')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrcFs", vWsp, "/job18s/a.xml", "<doc>job18s export</doc>");
    Map<String, String> vEntries = new HashMap<String, String>();
    try (ZipInputStream vZip = new ZipInputStream(new URL(sBase + "/u/exportFs?param=" + vWsp + "&refUris=" + enc("/job18s")).openStream())) {
      for (ZipEntry vEntry; (vEntry = vZip.getNextEntry()) != null;) vEntries.put(vEntry.getName(), new String(vZip.readAllBytes(), "UTF-8"));
    }
    assertEquals("<doc>job18s export</doc>", vEntries.get("job18s/a.xml"), vEntries.toString());
    fails("/u/exportFs?param=job18sNoWsp", "Workspace 'job18sNoWsp' unknown.");
    fails("/u/exportFs?param=" + vWsp + "&refUris=" + enc("/job18sNo"), "RefUri '/job18sNo' unknown.");
    fails("/u/exportFs?param=" + vWsp + "&scope=job18s", "Export scope");
  }

  @Test
  void job18sBrickProviderServesTheResOfAnInstalledPack() throws Exception {
    String vId = "job18sPack" + System.nanoTime();
    ByteArrayOutputStream vPack = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vPack)) {
      vZip.putNextEntry(new ZipEntry("packdesc"));
      vZip.write(("<packdesc version=\"4.1\" title=\"job18s\" idPack=\"" + vId + "\"><framework version=\"4.2.0\" minServerVersion=\"4.0\"/>"
          + "<resList><res key=\"job18sBrick\" lang=\"fr\" version=\"1.2\"/></resList></packdesc>").getBytes("UTF-8"));
      vZip.putNextEntry(new ZipEntry("job18sBrick"));
      vZip.write("job18s brick".getBytes("UTF-8"));
    }
    assertEquals("200", SvcAdminPackTest.post("/u/adminPack?cdaction=InstallPack", vPack.toByteArray())[0]);
    try {
      assertEquals("1.2_fr.brick\n", ok("/u/brick/job18sBrick/index.txt")[1]);
      assertEquals("job18s brick", ok("/u/brick/job18sBrick/1.2_fr.brick")[1]);
      assertEquals("404", get("/u/brick/job18sBrick/9.9_fr.brick")[0]);
    } finally {
      get("/u/adminPack?cdaction=UninstallPack&param=" + vId);
    }
  }

  @Test
  void job18sDrvMarksDoneThenDeletesAnOverride() throws Exception {
    String vMaster = createWsp("adminWsp", "(title'job18sMaster')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrc", vMaster, "/job18s.xml", "<doc>master</doc>");
    String vDrv = createWsp("adminWsp", "(wspMaster'" + vMaster + "'drvAxis'job18s')", "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>");
    put("wspSrc", vDrv, "/job18s.xml", "<doc>override</doc>");
    String vGet = "/u/wspSrc?cdaction=GetSrc&param=" + vDrv + "&refUri=" + enc("/job18s.xml") + "&format=stream";
    assertTrue(ok(vGet)[1].contains("override"));
    assertTrue(field(vDrv, "/job18s.xml", "drvSt").contains("\"overridenNew\""));
    ok("/u/drv?cdaction=MarkOverrideDone&param=" + vDrv + "&refUris=" + enc("/job18s.xml"));
    assertTrue(field(vDrv, "/job18s.xml", "drvSt").contains("\"overridenDone\""), field(vDrv, "/job18s.xml", "drvSt"));
    ok("/u/drv?cdaction=DeleteOverride&param=" + vDrv + "&refUris=" + enc("/job18s.xml"));
    assertTrue(ok(vGet)[1].contains("master"), ok(vGet)[1]);
    fails("/u/drv?cdaction=DeleteOverride&param=" + vDrv + "&refUris=" + enc("/job18sNo.xml"), "RefUri '/job18sNo.xml' unknown.");
    fails("/u/drv?cdaction=DeleteOverride&param=" + vMaster + "&refUris=" + enc("/job18s.xml"), "is not in a derived space");
  }

  @Test
  void job18sLifeCycleAndRespServicesOfTheWorkspaceType() throws Exception {
    String vWsp = createWsp("adminWsp", "(title'job18sLc')", LC_TYPE);
    put("wspSrc", vWsp, "/job18s.xml", "<doc>lc</doc>");
    String vLc = "/wsp/" + vWsp + "/lifeCycle?refUris=" + enc("/job18s.xml") + "&codeTransition=submit";
    ok(vLc);
    assertTrue(field(vWsp, "/job18s.xml", "lcSt").contains("review"), field(vWsp, "/job18s.xml", "lcSt"));
    fails(vLc, "is not applicable");
    fails("/wsp/" + vWsp + "/lifeCycle?refUris=" + enc("/job18s.xml"), "Parameter codeTransition is missing.");
    ok("/wsp/" + vWsp + "/resp?refUris=" + enc("/job18s.xml") + "&resp=author&addUser=guest");
    assertTrue(field(vWsp, "/job18s.xml", "rspUsers").contains("guest"), field(vWsp, "/job18s.xml", "rspUsers"));
    fails("/wsp/" + vWsp + "/resp?refUris=" + enc("/job18sNo.xml") + "&resp=author&addUser=guest", "RefUri '/job18sNo.xml' unknown.");
    String[] vResp = get("/wsp/job18sNoWsp/resp?refUris=" + enc("/job18s.xml"));
    assertTrue(vResp[0].equals("404") && vResp[1].contains("Context id 'job18sNoWsp'"), vResp[0] + vResp[1]);
  }
}
