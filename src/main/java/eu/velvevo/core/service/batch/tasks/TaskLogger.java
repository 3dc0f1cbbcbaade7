/*
 * Relays the messages of the Ant project running a batch task into the log, each prefixed with the
 * task id. Errors and warnings are always published. Info messages, target starts and build
 * failures pass only while sTrace is enabled. Verbose and debug messages, and the other build
 * events, publish nothing.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.service.batch.IBatchTask;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Ecouteur Ant d'une tâche de batch : les messages d'erreur et d'avertissement du projet Ant sont
 * publiés dans le log, les autres seulement si la trace de cette classe est active.
 */
public class TaskLogger implements BuildListener {

  /**
   * Trace point registered under this class name; enabling it lets through the info messages,
   * target starts and build failures.
   */
  public static TracePoint sTrace = TraceMgr.register(TaskLogger.class.getName(), "Ant messages of batch tasks");

  protected IBatchTask fTask;

  public TaskLogger(IBatchTask pTask) {
    fTask = pTask;
  }

  @Override
  public void messageLogged(BuildEvent pEvent) {
    int vPriority = pEvent.getPriority();
    // Ant priorities rise with verbosity (error 0, warning 1, info 2), so once errors and warnings
    // are handled the last branch passes only info messages.
    if (vPriority == Project.MSG_ERR) {
      LogMgr.publishTrace("[batch task %s] %s", ILogMsg.LogType.Error, fTask.getId(), pEvent.getMessage());
    } else if (vPriority == Project.MSG_WARN) {
      LogMgr.publishTrace("[batch task %s] %s", ILogMsg.LogType.Warning, fTask.getId(), pEvent.getMessage());
    } else if (vPriority <= Project.MSG_INFO && sTrace.isEnabled()) {
      LogMgr.publishTrace("[batch task %s] %s", ILogMsg.LogType.Info, fTask.getId(), pEvent.getMessage());
    }
  }

  @Override
  public void buildStarted(BuildEvent pEvent) {
  }

  @Override
  public void buildFinished(BuildEvent pEvent) {
    // A failed build is reported as a warning only under trace; a successful build publishes
    // nothing.
    if (pEvent.getException() != null && sTrace.isEnabled()) {
      LogMgr.publishTrace("[batch task %s] build failed : %s", ILogMsg.LogType.Warning, fTask.getId(), pEvent.getException());
    }
  }

  @Override
  public void targetStarted(BuildEvent pEvent) {
    if (sTrace.isEnabled()) LogMgr.publishTrace("[batch task %s] target %s", fTask.getId(), pEvent.getTarget().getName());
  }

  @Override
  public void targetFinished(BuildEvent pEvent) {
  }

  @Override
  public void taskStarted(BuildEvent pEvent) {
  }

  @Override
  public void taskFinished(BuildEvent pEvent) {
  }
}
