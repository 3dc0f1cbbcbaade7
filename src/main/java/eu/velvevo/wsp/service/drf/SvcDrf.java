package eu.velvevo.wsp.service.drf;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service de gestion des brouillons (drf)
 *
 */
public class SvcDrf extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service.
    return new SvcDrfDialog(this);
  }

}
