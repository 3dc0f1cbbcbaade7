package eu.velvevo.wsp.repos;

/**
 * Ecoute le chargement et le déchargement des ateliers d'un repository.
 */
public interface IWspHandlerListener {

  /**
   * pEvent.getEventType() tells the loaded, unloaded and willBeUnloaded events apart.
   */
  public void onWspHandlerEvent(WspHandlerEvent pEvent);
}
