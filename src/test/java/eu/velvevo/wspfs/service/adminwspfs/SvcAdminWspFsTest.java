/*
 * Tests the folder workspace admin actions on workspaces it creates with a folder type.
 * CheckWspOnPath reads a folder and reports the workspace type it finds there; ChangePaths points
 * a workspace at a new content folder, after the test has copied the files there itself, and later
 * writes go to the new folder.
 */
package eu.velvevo.wspfs.service.adminwspfs;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * adminWspFs (folder repository "reposFs"): the actions of SvcAdminWspFsDialog, CheckWspOnPath and ChangePaths.
 */
class SvcAdminWspFsTest extends WebAppTestBase {

  static String[] post(String pSvcQuery, String pType, String pBody) throws Exception {
    return send("POST", "/u/" + pSvcQuery, pType, pBody.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Title and code are the same unique string, returned as is rather than read from the answer; an
   * answer containing noWsp fails the creation.
   */
  static String createWsp(String pPrefix) throws Exception {
    String vCode = pPrefix + System.nanoTime();
    String[] vResp = post("adminWspFs?cdaction=CreateWsp&createParams=" + enc("(title'" + vCode + "'code'" + vCode + "')"), "text/xml",
        "<wspType key=\"folderType\" lang=\"fr\" version=\"1.0\" title=\"Folder type\"/>");
    assertEquals("200", vResp[0], vResp[1]);
    assertFalse(vResp[1].contains("noWsp"), vResp[1]);
    return vCode;
  }

  static String enc(String pValue) throws Exception {
    return URLEncoder.encode(pValue, "UTF-8");
  }

  /**
   * The workspace's content folder under the reposFs data folder, made absolute so that it can be
   * sent as a path.
   */
  static File sources(String pCode) {
    return new File("target/data/reposFs/wsp/" + pCode + "/sources").getAbsoluteFile();
  }

  @Test
  void checkWspOnPathAnswersTheWspTypeFoundInAFolder() throws Exception {
    String vCode = createWsp("checked");
    // param=none names no workspace of this test; the path leads to the sources folder, where the
    // type key folderType is found with status noActiveWsp.
    String[] vResp = get("/u/adminWspFs?cdaction=CheckWspOnPath&param=none&contentPath=" + enc(sources(vCode).getPath()));
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("status=\"noActiveWsp\"") && vResp[1].contains("key=\"folderType\""), vResp[1]);
    // a folder without workspace: no type found, the workspace (unknown code) is described as missing
    File vEmpty = new File("target/data/adminWspFs/empty" + System.nanoTime()).getAbsoluteFile();
    assertTrue(vEmpty.mkdirs());
    vResp = get("/u/adminWspFs?cdaction=CheckWspOnPath&param=none&contentPath=" + enc(vEmpty.getPath()));
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("status=\"noWsp\"") && !vResp[1].contains("folderType\""), vResp[1]);
  }

  @Test
  void changePathsMovesTheWorkspaceContent() throws Exception {
    String vCode = createWsp("moved");
    String vSrc = "wspSrcFs?cdaction=PutSrc&param=" + vCode + "&refUri=";
    assertEquals("200", post(vSrc + "/a.txt", "application/octet-stream", "content a")[0]);
    Path vFrom = sources(vCode).toPath();
    Path vTo = new File("target/data/adminWspFs/" + vCode).getAbsoluteFile().toPath();
    // Files.walk lists a folder before its children, and the start folder relativizes to an empty
    // path that resolves to vTo, so vTo and each subfolder exist before files are copied into
    // them; only the parent has to be made here.
    Files.createDirectories(vTo.getParent());
    try (Stream<Path> vFiles = Files.walk(vFrom)) {
      for (Path vP : (Iterable<Path>) vFiles::iterator) Files.copy(vP, vTo.resolve(vFrom.relativize(vP).toString()));
    }
    String[] vResp = get("/u/adminWspFs?cdaction=ChangePaths&param=" + vCode + "&contentPath=" + enc(vTo.toString()));
    assertEquals("200", vResp[0], vResp[1]);
    // the workspace answers from its new folder, under its title
    assertEquals("200", post(vSrc + "/b.txt", "application/octet-stream", "content b")[0]);
    // b.txt, put after the change, appears only in the new folder.
    assertTrue(Files.exists(vTo.resolve("b.txt")) && !Files.exists(vFrom.resolve("b.txt")));
    assertEquals("content a", get("/u/wspSrcFs?cdaction=GetSrc&format=stream&param=" + vCode + "&refUri=/a.txt")[1]);
    assertTrue(get("/u/adminWspFs?cdaction=List")[1].contains("title=\"" + vCode + "\""));
    // no workspace code: refused
    vResp = get("/u/adminWspFs?cdaction=ChangePaths&contentPath=" + enc(vTo.toString()));
    assertEquals("500", vResp[0], vResp[1]);
  }
}
