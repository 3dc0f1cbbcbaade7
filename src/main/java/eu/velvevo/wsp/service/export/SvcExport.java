package eu.velvevo.wsp.service.export;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service d'export de contenus d'un atelier dans une archive zip (que le service d'import relit).
 */
public class SvcExport extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call returns a new dialog bound to this service.
    return new SvcExportDialog(this);
  }
}
