package com.velvevo.m.bdp.service.batch.tasks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackTest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The workspace tasks run by ExecuteSynchronous of the batch services "batchFs" (repository "reposFs", workspaces in folders)
 * and "batch" (repository "repos", workspaces in the database).
 */
class WspBatchTasksTest extends WebAppTestBase {

  static String[] run(String pTask) throws Exception {
    return run("batchFs", pTask);
  }

  static String[] run(String pSvc, String pTask) throws Exception {
    return get("/u/" + pSvc + "?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pTask, UTF_8));
  }

  static boolean listed(String pWspCode) throws Exception {
    return get("/u/adminWspFs?cdaction=List")[1].contains(pWspCode);
  }

  /** A workspace of the sample pack's type (pack installed by pAdminPack), with a space and a node (and pMore tasks in it). */
  static void createWspSpaceAndNode(String pAdminPack, String pBatch, String pMore) throws Exception {
    String vCode = "job17b" + System.nanoTime();
    String[] vResp = SvcAdminPackTest.post("/u/" + pAdminPack + "?cdaction=InstallPack", SvcAdminPackTest.packZip(vCode, true));
    assertEquals("200", vResp[0], vResp[1]);
    vResp = run(pBatch, "<createWsp varCreatedWspCode='wsp'><wspTypeDef key='job17bType' lang='fr' version='1.0'/>"
        + "<createParams><o><s k='title'>" + vCode + "</s><s k='code'>" + vCode + "</s></o></createParams>"
        + "<createSpace srcUri='/job17bSpace'/><createSrcNode srcUri='/job17bSpace/job17bNode.xml'/>" + pMore + "</createWsp>");
    assertEquals("200", vResp[0], vResp[1]);
    assertFalse(vResp[1].contains("Failed"), vResp[1]);
    assertTrue(vResp[1].contains("<var key=\"wsp\">") && vResp[1].contains("wspCodeCreated="), vResp[1]);
    assertTrue(vResp[1].contains("srcUriCreated=\"/job17bSpace/job17bNode.xml\""), vResp[1]);
    assertEquals("200", get("/u/" + pAdminPack + "?cdaction=UninstallPack&param=" + vCode)[0]);
  }

  @Test
  void workspaceOfAPackTypeWithASpaceAndANode() throws Exception {
    createWspSpaceAndNode("adminPackFs", "batchFs", "");
  }

  /** Database provider: roles are kept on its nodes (a folder node has none: specifyRoles fails there). */
  @Test
  void workspaceInTheDatabaseWithRolesOnItsSpace() throws Exception {
    createWspSpaceAndNode("adminPack", "batch", "<specifyRoles srcUri='/job17bSpace'><allowRoles account='guest' roles='reader'/></specifyRoles>");
  }

  @Test
  void folderRegisteredAsWorkspaceGetsANodeThenIsDeleted() throws Exception {
    String vCode = "job17bReg" + System.nanoTime();
    File vFolder = new File("target/data/job17b/" + vCode).getAbsoluteFile();
    vFolder.mkdirs();
    Files.writeString(new File(vFolder, ".wspmeta").toPath(), "<wspType key='job17bReg' lang='fr' version='1.0' title='job17b'/>");
    String[] vResp = run("<sequence><registerWspFs wspCode='" + vCode + "' wspFolderContent='" + vFolder + "'/>"
        + "<createSrcNode wspCode='" + vCode + "' srcUri='/job17bNode.xml'/></sequence>");
    assertFalse(vResp[1].contains("Failed"), vResp[1]);
    assertTrue(listed(vCode));
    assertTrue(new File(vFolder, "job17bNode.xml").exists());
    vResp = run("<deleteWsp wspCode='" + vCode + "'/>");
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    assertFalse(listed(vCode));
  }

  @Test
  void nodeInAnUnknownWorkspaceAndUnknownWspTypeFail() throws Exception {
    String[] vResp = run("<createSrcNode wspCode='job17bNoSuchWsp' srcUri='/a.xml'/>");
    assertTrue(vResp[1].contains("status=\"Failed\"") && vResp[1].contains("job17bNoSuchWsp"), vResp[1]);
    vResp = run("<createWsp><wspTypeDef key='job17bNoSuchType' version='1.0'/></createWsp>");
    assertNotEquals("200", vResp[0], vResp[1]);
  }
}
