package eu.velvevo.wspodb.synch.client;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;

/**
 ** Interface commune à tous les objets STS
 */
public interface ICSynchObject extends ISynchObject {

  /*
   ** Écrit l'objet dans la requête d'update
   */
  void writeForUpdate(ISynchOutput pOutS, ICSynchSessionUpdate pSession) throws Exception;
}
