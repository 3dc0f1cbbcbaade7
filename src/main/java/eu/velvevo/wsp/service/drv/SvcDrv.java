package eu.velvevo.wsp.service.drv;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service des espaces dérivés (drv) : abandon des surcharges, prise en compte des changements du contenu par défaut.
 */
public class SvcDrv extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service.
    return new SvcDrvDialog(this);
  }
}
