package eu.velvevo.wsp.service.adminpack;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import org.junit.jupiter.api.Test;

/**
 * adminPack through the servlet on the repository "repos": a pack (zip holding its packdesc) installed, listed, read and
 * uninstalled; then the requests the dialog refuses.
 */
public class SvcAdminPackTest extends WebAppTestBase {

  /** @return the sample pack (test resources samplePack) zipped, its idPack set to pId; pDesc false: without its packdesc. */
  public static byte[] packZip(String pId, boolean pDesc) throws Exception {
    // With pDesc false the packdesc entry is left out of the zip.
    return packZip(SvcAdminPackTest.class, "samplePack", pId, pDesc ? new String[0] : new String[] { "packdesc" });
  }

  /** @return {status, body} of a POST of pBody. */
  public static String[] post(String pPathAndQuery, byte[] pBody) throws Exception {
    // The body is sent as application/zip.
    return send("POST", pPathAndQuery, "application/zip", pBody);
  }

  @Test
  void packIsInstalledListedReadAndUninstalled() throws Exception {
    // Unique id per run, so a pack left by an earlier run cannot make the install fail.
    String vId = "samplePack" + System.nanoTime();
    String[] vResp = post("/u/adminPack?cdaction=InstallPack", packZip(vId, true));
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("\"installed\""), vResp[1]);
    vResp = get("/u/adminPack?cdaction=ListPacks");
    assertTrue(vResp[1].contains(vId), vResp[1]);
    vResp = get("/u/adminPack?cdaction=InfoPack&param=" + vId);
    assertTrue(vResp[1].contains("sampleType") && vResp[1].contains("sample pack"), vResp[1]);
    assertEquals("200", get("/u/adminPack?cdaction=UninstallPack&param=" + vId)[0]);
    assertFalse(get("/u/adminPack?cdaction=ListPacks")[1].contains(vId));
  }

  @Test
  void unknownPackZipWithoutPackdescAndSecondInstallAreRefused() throws Exception {
    // Uninstalling an unknown pack answers 500 with an error flag in its JSON.
    String[] vResp = get("/u/adminPack?cdaction=UninstallPack&param=noSuchPack");
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("\"error\":true"), vResp[1]);
    String vId = "samplePackErr" + System.nanoTime();
    // A zip without packdesc is refused and must not appear among the packs.
    vResp = post("/u/adminPack?cdaction=InstallPack", packZip(vId, false));
    assertEquals("500", vResp[0], vResp[1]);
    assertFalse(get("/u/adminPack?cdaction=ListPacks")[1].contains(vId));
    assertEquals("200", post("/u/adminPack?cdaction=InstallPack", packZip(vId, true))[0]);
    // A second install of the same id is refused; the uninstall that follows removes the first.
    vResp = post("/u/adminPack?cdaction=InstallPack", packZip(vId, true));
    assertEquals("500", vResp[0], vResp[1]);
    assertEquals("200", get("/u/adminPack?cdaction=UninstallPack&param=" + vId)[0]);
  }
}
