package eu.velvevo.wspodb.synch.client;

/**
 * Context given to synch objects during an update; the commit session extends it.
 */
public interface ICSynchSessionUpdate {

  /**
   ** Fourni l'engine STS ayant lancé la session
   */
  ICSynchEngine getEngine();

  /**
   ** Pour signaler que l'objet STS doit être chargé et synch
   */
  void needEntity(ICSynchEntity pEntity);
}
