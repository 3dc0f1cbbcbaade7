/*
 * Workspace service whose dialogs are SvcHistoryDialog instances, one new dialog per call.
 */
package eu.velvevo.wsp.service.history;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcHistory extends SvcWspBase
{
  @Override
  public ISvcDialog newDialog()
  {
    return new SvcHistoryDialog(this);
  }
}
