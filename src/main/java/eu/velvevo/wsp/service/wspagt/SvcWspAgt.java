/*
 * Service that makes each new dialog a SvcWspAgtDialog bound to this instance.
 */
package eu.velvevo.wsp.service.wspagt;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcWspAgt extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcWspAgtDialog(this);
  }

}
