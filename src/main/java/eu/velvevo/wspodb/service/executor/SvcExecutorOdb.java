/*
 * Runs tasks on the inherited executor with a thread-local database session open for the whole
 * task. Each task given to execute, or passed through wrapSessionContext, is wrapped in an
 * OdbSessionWrapper. When the wrapper runs, it looks up the driver by fDriverName, opens the
 * session, runs the task and closes the session in a finally block.
 */
package eu.velvevo.wspodb.service.executor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.executor.SvcExecutor;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import java.util.concurrent.Executor;

public class SvcExecutorOdb extends SvcExecutor implements Executor {

  /**
   * The driver is looked up by this name only when a wrapper runs, so a setDriverName call also
   * affects wrappers created earlier that have not yet run.
   */
  protected String fDriverName = "repos";

  protected class OdbSessionWrapper implements Runnable {
    protected Runnable fSubRunnable;

    public OdbSessionWrapper(Runnable pTask) {
      fSubRunnable = pTask;
    }

    @Override
    public void run() {
      IDbDriver vDbDriver = DbDriverProvider.getDbDriver(fDriverName);
      vDbDriver.openThreadLocalDatabase();
      try {
        fSubRunnable.run();
      }
      finally {
        // Closing in finally releases the session even when the wrapped task throws.
        vDbDriver.closeThreadLocalDatabase();
      }
    }
  }

  @Override
  public Executor getExecutor() {
    return this;
  }

  @Override
  public void execute(Runnable pTask) {
    try {
      fExecutor.execute(new OdbSessionWrapper(pTask));
    }
    catch (Exception e) {
      // A failure to submit is logged here and then rethrown wrapped, so the caller still sees it.
      LogMgr.addMessage(e, "Launch executor failed");
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public Runnable wrapSessionContext(Runnable pRunnable) {
    return new OdbSessionWrapper(pRunnable);
  }

  public void setDriverName(String pDriverName) {
    fDriverName = pDriverName;
  }

}
