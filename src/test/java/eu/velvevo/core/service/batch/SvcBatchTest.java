package eu.velvevo.core.service.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * The universe's batch service, through ServletService: an Ant task run synchronously and asynchronously (followed with
 * GetStatus to its end, then closed), and a task whose taskDef refuses the client's address.
 */
class SvcBatchTest extends WebAppTestBase {

  static String[] batch(String pCdAction, String pParams) throws Exception {
    return get("/u/batch?cdaction=" + pCdAction + "&" + pParams);
  }

  /** @return the task parameter: an Ant task (of this taskDef) whose project writes pOut. */
  static String task(String pTaskDef, File pOut, String pOuter) {
    // The absolute path keeps the echo target independent of the folder Ant resolves relative
    // paths against.
    String vTask = "<" + pTaskDef + "><project default='w'><target name='w'><echo file='" + pOut.getAbsolutePath()
        + "' message='done'/></target></project></" + pTaskDef + ">";
    // pOuter wraps the task, e.g. <sequence><ant>...</ant></sequence>. GetStatus then reports the
    // outer element carrying the taskId.
    if (pOuter != null) vTask = "<" + pOuter + ">" + vTask + "</" + pOuter + ">";
    return "task=" + URLEncoder.encode(vTask, StandardCharsets.UTF_8);
  }

  @Test
  void antTaskWritesItsFileSynchronouslyAndAsynchronously() throws Exception {
    // This path is relative to the JVM's working folder.
    File vDir = new File("target/data/batch");
    vDir.mkdirs();
    File vSync = new File(vDir, "sync.txt"), vAsync = new File(vDir, "async.txt");
    // Files left by an earlier run are deleted, so the isFile checks prove that this run wrote
    // them.
    vSync.delete();
    vAsync.delete();

    String[] vResp = batch("ExecuteSynchronous", task("ant", vSync, null));
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    assertTrue(vSync.isFile());

    vResp = batch("Execute", task("ant", vAsync, "sequence"));
    // Execute answers with the task id as the whole body.
    String vId = vResp[1];
    // This polls while GetStatus answers 202 (still running), at most 100 times 100 ms apart,
    // about 10 s in all.
    for (int i = 0; i < 100 && vResp[0].equals("202"); i++) {
      Thread.sleep(100);
      vResp = batch("GetStatus", "taskId=" + vId);
    }
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("<sequence taskId=\"" + vId + "\" status=\"Finished\"><ant"), vResp[1]);
    assertTrue(vAsync.isFile());
    // After Close the task is forgotten, so GetStatus answers 404.
    assertEquals("200", batch("Close", "taskId=" + vId)[0]);
    assertEquals("404", batch("GetStatus", "taskId=" + vId)[0]);
  }

  @Test
  void taskRefusedToAClientOutsideItsAddressFilter() throws Exception {
    File vOut = new File("target/data/batch/refused.txt");
    vOut.delete();
    // The request itself is answered, but the task reports Failed and its project never runs, so
    // no file is written.
    String[] vResp = batch("ExecuteSynchronous", task("antFromLan", vOut, null));
    assertTrue(vResp[1].contains("status=\"Failed\""), vResp[1]);
    assertFalse(vOut.exists());
  }

  /** @return the users' list of adminUser once the batch task pTask (XML) has run synchronously and finished. */
  static String runUsersTask(String pTask) throws Exception {
    String[] vResp = batch("ExecuteSynchronous", "task=" + URLEncoder.encode(pTask, StandardCharsets.UTF_8));
    assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
    return get("/u/adminUser?cdaction=List")[1];
  }

  @Test
  void renameUsersTwiceThenImportUsers() throws Exception {
    // The account that the two renames below move from A to B, then from B to C.
    assertEquals("200", get("/u/adminUser?cdaction=Create&param=renamedA&userProps=(lastName'R')")[0]);
    // the rename works in the request's own database session: a second one, and the user manager after it, still find the storage
    String vList = runUsersTask("<renameUsers><rename oldAccount='renamedA' newAccount='renamedB'/></renameUsers>");
    assertTrue(vList.contains("\"renamedB\"") && !vList.contains("\"renamedA\""), vList);
    vList = runUsersTask("<renameUsers><rename oldAccount='renamedB' newAccount='renamedC'/></renameUsers>");
    assertTrue(vList.contains("\"renamedC\"") && !vList.contains("\"renamedB\""), vList);
    // An import after two renames must still reach the storage, and it must leave renamedC in
    // place.
    vList = runUsersTask("<importUsers><createOrUpdate><a><o><s k='account'>importedAfterRenames</s></o></a></createOrUpdate></importUsers>");
    assertTrue(vList.contains("\"importedAfterRenames\"") && vList.contains("\"renamedC\""), vList);
  }

  @Test
  void antProjectWithoutBasedirRunsWithoutTheRunnersBasedirProperty() throws Exception {
    // surefire sets the system property "basedir", which Ant would take as the project's folder; the program's start does not
    String vBasedir = System.clearProperty("basedir");
    // clearProperty returned the previous value, which is restored in finally so later tests in
    // the same JVM keep it.
    try {
      File vOut = new File("target/data/batch/noBasedir.txt");
      vOut.delete();
      String[] vResp = batch("ExecuteSynchronous", task("ant", vOut, null));
      assertTrue(vResp[1].contains("status=\"Finished\""), vResp[1]);
      assertTrue(vOut.isFile());
    } finally {
      if (vBasedir != null) System.setProperty("basedir", vBasedir);
    }
  }
}
