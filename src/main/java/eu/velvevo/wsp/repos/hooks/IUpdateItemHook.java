package eu.velvevo.wsp.repos.hooks;

import eu.velvevo.wsp.item.IItem;

/**
 * Crochet d'atelier appelé avant la mise à jour d'un item (enregistré par IHWorkspace.registerHook).
 */
public interface IUpdateItemHook {

  /** Origine de la mise à jour. */
  public enum UpdateOrigin {
    /** Mise à jour des items après un changement du type de l'atelier. */
    wspTypeUpdate
  }

  /**
   * pOrigin says why the item is updated. wspTypeUpdate is the only UpdateOrigin value.
   */
  public void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin) throws Exception;
}
