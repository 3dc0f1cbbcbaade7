/*
 * Workspace-source service; each newDialog call returns a fresh SvcWspSrcDialog bound to this
 * service.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcWspSrc extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcWspSrcDialog(this);
  }

}
