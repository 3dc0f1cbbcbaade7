package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service des tâches des espaces de travail (GetTask, GetTasks, FindTasks, AddTask, UpdateTask).
 */
public class SvcWspTask extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service.
    return new SvcWspTaskDialog(this);
  }

}
