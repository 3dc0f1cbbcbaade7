package eu.velvevo.wsp.service.brick;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Fournisseur de briques : donne les ressources (IRes) des packs installés du repository, par clé, version et langue.
 */
public class SvcBrickProvider extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service.
    return new SvcBrickProviderDialog(this);
  }
}
