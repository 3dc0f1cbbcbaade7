package eu.velvevo.wspodb.service.act;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.velvevo.m.co.univers.HUniversMgr;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * A scheduled act runs: a task of a database workspace whose type (pack taskPack) saves tasks with the task module is
 * planned and scheduled by its commands (wspTask AddTask); when it is due, the act service applies the life cycle's
 * transition triggered on the scheduler (planned, forthcoming → started, pending) and unschedules it.
 */
class SvcActTaskTest extends WebAppTestBase {

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, UTF_8);
  }

  /**
   * Opening tag only; each caller's commands must end with the closing tag.
   */
  static final String UPDATE = "<stk:updateTask xmlns:stk=\"velvevo.eu:task:1.0\">";

  /** AddTask pName.schedtask with the commands pCommands (closing stk:updateTask). @return the GetTask query of the task. */
  static String addTask(String pTask, String pName, String pCommands) throws Exception {
    // The .schedtask name makes the item a task. setTitle is sent before the caller's commands.
    String[] vResp = send("POST", pTask + "&cdaction=AddTask&options=" + enc("(srcContentName'" + pName + ".schedtask')"), "text/xml",
        (UPDATE + "<stk:setTitle newTitle=\"scheduled\"/>" + pCommands).getBytes(UTF_8));
    Matcher vUri = Pattern.compile("\"srcUri\":\"([^\"]+)\"").matcher(vResp[1]);
    // setScheduledDt in the commands must have scheduled the task as soon as it was added.
    assertTrue(vResp[1].contains("\"actIsScheduled\":true") && vUri.find(), vResp[1]);
    // The task's URI is read from the answer, because the server chooses it.
    return pTask + "&cdaction=GetTask&taskRefUri=" + enc(vUri.group(1));
  }

  @Test
  void aScheduledTaskRunsItsSchedulerTransition() throws Exception {
    // the scheduler starts with the universe (a close of the database by an earlier test stops it): reloaded first
    get("/u/ping?cdaction=GetServerInfo");
    // Unloading main makes the next request load it again, and its scheduler with it.
    HUniversMgr.hUnloadUnivers("main");
    String vPack = "taskPack" + System.nanoTime();
    String[] vResp = send("POST", "/u/adminPack?cdaction=InstallPack", "application/zip", packZip(SvcActTaskTest.class, "taskPack", vPack));
    assertEquals("200", vResp[0], vResp[1]);
    try {
      // the workspace's type is the pack's wsptype.xml (its system space /~tasks: the pack's res taskSs)
      vResp = send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=" + enc("(title'tasks')"), "text/xml",
          SvcActTaskTest.class.getResourceAsStream("taskPack/taskType/wsptype.xml").readAllBytes());
      Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
      assertTrue(vCode.find(), vResp[1]);
      String vTask = "/u/wspTask?param=" + vCode.group(1) + "&fields=srcUri*lcSt*actStage*actIsScheduled";
      // The date is now, so both tasks are due as soon as the scheduler runs.
      String vSched = "<stk:setScheduledDt newDt=\"" + System.currentTimeMillis() + "\"/></stk:updateTask>";
      // planned (forthcoming) and scheduled by its commands; a second task only scheduled (pending: no transition)
      String vPlanned = addTask(vTask, "a", "<stk:execTransition transition=\"plan\"/>" + vSched);
      String vPending = addTask(vTask, "b", vSched);
      // A task that has run no transition has an empty lcSt.
      assertTrue(get(vPlanned)[1].contains("\"lcSt\":\"planned\"") && get(vPending)[1].contains("\"lcSt\":\"\""));
      // a command the life cycle does not allow fails the update
      vResp = send("POST", vPending.replace("GetTask", "UpdateTask"), "text/xml", (UPDATE + "<stk:execTransition transition=\"start\"/></stk:updateTask>").getBytes(UTF_8));
      assertTrue(vResp[0].equals("500") && vResp[1].contains("transition 'start' not found"), vResp[1]);
      // the scheduler starts 10 s after the universe
      for (long vEnd = System.currentTimeMillis() + 40000; (get(vPlanned)[1] + get(vPending)[1]).contains("\"actIsScheduled\":true")
          && System.currentTimeMillis() < vEnd;) Thread.sleep(500);
      // Reached once both tasks are unscheduled or after 40 s of polling every 500 ms. The answers
      // below show the state either way.
      vResp = get(vPlanned);
      assertTrue(vResp[1].contains("\"lcSt\":\"started\"") && vResp[1].contains("\"actStage\":\"pending\"")
          && vResp[1].contains("\"actIsScheduled\":false"), vResp[1]);
      // A due task without a scheduler transition is only unscheduled; its lcSt stays empty.
      vResp = get(vPending);
      assertTrue(vResp[1].contains("\"lcSt\":\"\"") && vResp[1].contains("\"actIsScheduled\":false"), vResp[1]);
    } finally {
      // Uninstalled even when the test fails, so the pack does not stay installed for later tests.
      assertEquals("200", get("/u/adminPack?cdaction=UninstallPack&param=" + vPack)[0]);
    }
  }
}
