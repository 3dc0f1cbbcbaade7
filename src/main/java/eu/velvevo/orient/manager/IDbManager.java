package eu.velvevo.orient.manager;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Gestionnaire attaché à une base ouverte (IDatabase).
 * Il est créé par son gestionnaire de storage (IStManager.createDbManager) et obtenu par IDatabase.getManager(nom).
 * Un gestionnaire sans état propre à la base peut être son propre IStManager.
 */
public interface IDbManager extends IAdaptable {

  /**
   * Le nom du gestionnaire, celui de son gestionnaire de storage.
   */
  String getName();

  /**
   * Le gestionnaire de storage qui a créé ce gestionnaire.
   */
  IStManager getStorageManager();
}
