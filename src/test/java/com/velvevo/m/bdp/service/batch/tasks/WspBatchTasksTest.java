/*
 * Runs workspace tasks through ExecuteSynchronous of a batch service and checks their answers and
 * effects. run posts a task document and returns the status and body. createWspSpaceAndNode
 * installs a pack, runs a createWsp with nested tasks, checks the variables and URIs it reports,
 * then uninstalls the pack. Other tests register an existing folder as a workspace and delete it,
 * or check how unknown workspaces and types fail.
 */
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
    // Defaults to the folder batch service.
    return run("batchFs", pTask);
  }

  static String[] run(String pSvc, String pTask) throws Exception {
    return get("/u/" + pSvc + "?cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(pTask, UTF_8));
  }

  static boolean listed(String pWspCode) throws Exception {
    // The check is a plain substring search of the workspace list.
    return get("/u/adminWspFs?cdaction=List")[1].contains(pWspCode);
  }

  /** A workspace of the sample pack's type (pack installed by pAdminPack), with a space and a node (and pMore tasks in it). */
  static void createWspSpaceAndNode(String pAdminPack, String pBatch, String pMore) throws Exception {
    // The same unique code names the pack, the workspace title and the workspace code.
    String vCode = "batchWsp" + System.nanoTime();
    // The pack comes from SvcAdminPackTest's sample zip, so the type sampleType exists before
    // createWsp asks for it.
    String[] vResp = SvcAdminPackTest.post("/u/" + pAdminPack + "?cdaction=InstallPack", SvcAdminPackTest.packZip(vCode, true));
    assertEquals("200", vResp[0], vResp[1]);
    // varCreatedWspCode stores the new workspace code in the variable wsp. The nested createSpace
    // and createSrcNode then work in that workspace without naming it.
    vResp = run(pBatch, "<createWsp varCreatedWspCode='wsp'><wspTypeDef key='sampleType' lang='fr' version='1.0'/>"
        + "<createParams><o><s k='title'>" + vCode + "</s><s k='code'>" + vCode + "</s></o></createParams>"
        + "<createSpace srcUri='/space'/><createSrcNode srcUri='/space/node.xml'/>" + pMore + "</createWsp>");
    assertEquals("200", vResp[0], vResp[1]);
    // A synchronous run can answer 200 with a failed task, so the body is also checked for Failed.
    assertFalse(vResp[1].contains("Failed"), vResp[1]);
    assertTrue(vResp[1].contains("<var key=\"wsp\">") && vResp[1].contains("wspCodeCreated="), vResp[1]);
    assertTrue(vResp[1].contains("srcUriCreated=\"/space/node.xml\""), vResp[1]);
    // Uninstalling the pack leaves the next run free to install a pack again.
    assertEquals("200", get("/u/" + pAdminPack + "?cdaction=UninstallPack&param=" + vCode)[0]);
  }

  @Test
  void workspaceOfAPackTypeWithASpaceAndANode() throws Exception {
    createWspSpaceAndNode("adminPackFs", "batchFs", "");
  }

  /** Database provider: roles are kept on its nodes (a folder node has none: specifyRoles fails there). */
  @Test
  void workspaceInTheDatabaseWithRolesOnItsSpace() throws Exception {
    createWspSpaceAndNode("adminPack", "batch", "<specifyRoles srcUri='/space'><allowRoles account='guest' roles='reader'/></specifyRoles>");
  }

  @Test
  void folderRegisteredAsWorkspaceGetsANodeThenIsDeleted() throws Exception {
    String vCode = "registered" + System.nanoTime();
    // The folder is made under target/data with an absolute path, because the path is passed to
    // the server as wspFolderContent.
    File vFolder = new File("target/data/batchWsp/" + vCode).getAbsoluteFile();
    vFolder.mkdirs();
    // .wspmeta gives the folder its workspace type before it is registered.
    Files.writeString(new File(vFolder, ".wspmeta").toPath(), "<wspType key='registered' lang='fr' version='1.0' title='registered'/>");
    // In the sequence the node is created only after registration, since createSrcNode names the
    // workspace code.
    String[] vResp = run("<sequence><registerWspFs wspCode='" + vCode + "' wspFolderContent='" + vFolder + "'/>"
        + "<createSrcNode wspCode='" + vCode + "' srcUri='/node.xml'/></sequence>");
    assertFalse(vResp[1].contains("Failed"), vResp[1]);
    assertTrue(listed(vCode));
    // The node appears as a real file in the registered folder.
    assertTrue(new File(vFolder, "node.xml").exists());
    vResp = run("<deleteWsp wspCode='" + vCode + "'/>");
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    assertFalse(listed(vCode));
  }

  @Test
  void nodeInAnUnknownWorkspaceAndUnknownWspTypeFail() throws Exception {
    String[] vResp = run("<createSrcNode wspCode='noSuchWsp' srcUri='/a.xml'/>");
    // The failure is reported in the body with the unknown code named. The request itself is not
    // checked for an error status.
    assertTrue(vResp[1].contains("status=\"Failed\"") && vResp[1].contains("noSuchWsp"), vResp[1]);
    vResp = run("<createWsp><wspTypeDef key='noSuchType' version='1.0'/></createWsp>");
    // An unknown type makes the request itself fail, so only a status other than 200 is checked.
    assertNotEquals("200", vResp[0], vResp[1]);
  }
}
