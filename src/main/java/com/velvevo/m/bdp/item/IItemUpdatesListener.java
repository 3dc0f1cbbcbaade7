package com.velvevo.m.bdp.item;

/**
 * Listener des mises à jour des items d'un workspace (voir IHWorkspace.addItemUpdatesListener).
 */
public interface IItemUpdatesListener {

  /**
   * Appelé après la mise à jour, le statut ou la suppression d'un item.
   */
  public void itemUpdated(UriEvent pEvent);

}
