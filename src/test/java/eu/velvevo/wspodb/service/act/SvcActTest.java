package eu.velvevo.wspodb.service.act;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.co.univers.HUniversMgr;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.scheduler.ISchedulerStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;

/**
 * The act service "act" (initApp.xml) is the executor of the database scheduler: a due task is handed to it. Its act
 * runs on the workspace item that owns the task; a task of no workspace item fails there and leaves the scheduler
 * (its date kept, unscheduled), which only the act service does.
 */
class SvcActTest extends WebAppTestBase {

  /**
   * Acquires its own database for each load and closes it even when loading throws, so each poll
   * of the loop below is a separate read.
   */
  private static ValueTask load(IDbDriver pDriver, ORID pRid) {
    IDatabase vDb = pDriver.acquireDatabase();
    try {
      return ((IRecordStruct<ValueSrcContentId>) vDb.load(pRid)).getValue().getExtension(WspOdbTypes.TASK);
    } finally {
      vDb.close();
    }
  }

  @Test
  void aDueTaskIsHandedToTheActService() throws Exception {
    // the act service starts the scheduler with its universe: reloaded here, as a close of the database by an earlier
    // test stops the scheduler (the reload also checks that a universe declared before another one reloads alone)
    get("/u/ping?cdaction=GetServerInfo");
    // Unloaded after the first ping made sure it was loaded; the next ping loads it again and so
    // restarts the scheduler.
    HUniversMgr.hUnloadUnivers("main");
    assertEquals("200", get("/u/ping?cdaction=GetServerInfo")[0]);
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    // Without the act service among the executors, no task is handed over and the wait below could
    // only time out.
    assertTrue(((ISchedulerStMgr) vDriver.getManager(ISchedulerStMgr.NAME)).getExecutors().stream().anyMatch(e -> e instanceof SvcAct));
    // Due now, so the scheduler hands it over on its first run after its start.
    long vDue = System.currentTimeMillis();
    ORID vRid;
    IDatabase vDb = vDriver.acquireDatabase();
    try {
      // as a workspace's createTask builds it, without the workspace: a source value with a task extension
      RecordStructImpl<ValueSrcContentId> vRec = new RecordStructImpl<>();
      vRec.setValue(WspOdbTypes.SRC_CONTENT_ID.toValue("dueTask", vRec)).getOrCreateExtension(WspOdbTypes.TASK).setScheduled(vDue, true);
      vDb.save(vRec);
      vRid = vRec.getIdentity();
    } finally {
      vDb.close();
    }
    // Scheduled before the wait, so a false result after it can only come from the scheduler.
    assertTrue(load(vDriver, vRid).isScheduled());
    // the scheduler starts 10 s after the universe
    for (long vEnd = System.currentTimeMillis() + 40000; load(vDriver, vRid).isScheduled() && System.currentTimeMillis() < vEnd;) Thread.sleep(250);
    ValueTask vTask = load(vDriver, vRid);
    // The task has no workspace owner: its act fails and the act service unschedules it.
    assertFalse(vTask.isScheduled());
    // The due date is kept to the millisecond.
    assertEquals(vDue, vTask.getScheduledDt().getPojo().longValue());
  }
}
