/*
 * Repository-backed service; each newDialog call returns a fresh SvcAdminPackDialog.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcAdminPack extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminPackDialog(this);
  }

}
