package eu.velvevo.wsp.res;

/**
 * Objet donnant accès à un gestionnaire de ressources.
 */
public interface IResMgrHolder {

  /**
   * Gives the manager used to search local resources and to listen for their updates.
   */
  public IResMgr getResMgr();
}
