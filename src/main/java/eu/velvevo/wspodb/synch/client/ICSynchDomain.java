package eu.velvevo.wspodb.synch.client;

import java.util.List;

/**
 ** Gestion de la synchro d'un domaineStruct
 */
public interface ICSynchDomain extends ICSynchObject {

  /**
   ** Fourni le timestamp du domainStruct
   */
  long getLastServerStamp(ICSynchSessionUpdate pSession);

  /**
   ** Fourni la liste des entité à synchroniser lors d'un commit
   */
  List<ICSynchObject> getObjectsToCommit(ICSynchSessionUpdate pSession);

  /**
   ** Mémorise le timestamp du domainStruct
   */
  void setLastServerStamp(long pStamp);

}
