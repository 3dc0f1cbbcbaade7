package eu.velvevo.wsp.service.importer;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service d'import dans un atelier d'une archive zip (telle que le service d'export la produit).
 */
public class SvcImport extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call builds a new dialog, so parameters and results belong to one request.
    return new SvcImportDialog(this);
  }
}
