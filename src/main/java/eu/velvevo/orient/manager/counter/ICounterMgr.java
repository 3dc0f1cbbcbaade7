package eu.velvevo.orient.manager.counter;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Issues increasing values that stay unique across restarts within one storage.
 */
public interface ICounterMgr extends IDbManager {

  /**
   * Renvoie la prochaine valeur au compteur.
   *
   * @return la prochaine valeur au compteur.
   */
  long nextValue();

  /**
   * Renvoie la dernière valeur attribuée au compteur.
   *
   * @return la dernière valeur attribuée au compteur.
   */
  long peekValue();
}
