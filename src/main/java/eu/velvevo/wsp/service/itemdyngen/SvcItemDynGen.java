package eu.velvevo.wsp.service.itemdyngen;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service de génération dynamique d'items : donne un fichier de la génération d'un item (Get), produite à la demande, et
 * les habillages de cette génération (GetSkins).
 */
public class SvcItemDynGen extends SvcWspBase {

  /** Les clients peuvent garder en cache (privé) les contenus servis. */
  protected boolean fCacheAllowed = false;

  public boolean isCacheAllowed() {
    return fCacheAllowed;
  }

  /**
   * Each request gets its own dialog. The cache flag stays on the service and is shared by all of
   * them.
   */
  @Override
  public ISvcDialog newDialog() {
    return new SvcItemDynGenDialog(this);
  }
}
