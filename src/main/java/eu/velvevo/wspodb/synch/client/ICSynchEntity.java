package eu.velvevo.wspodb.synch.client;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;

import javax.xml.stream.XMLStreamException;

/**
 ** Gestion de la synchro d'une entité<br>
 */
public interface ICSynchEntity extends ICSynchObject {

  /*
   ** Prend les infos de l'update et les enregistre dans les properties appropriées de l'entité.<br>
   ** C'est aussi à ce moment que la StampInRepos doit être mise à jour.<br>
   **
   */
  void updateEntity(ISynchInput pInS, ICSynchSessionUpdate pSession) throws XMLStreamException;

  /**
   ** Après l'update, vérifie l'entité, est-il besoin de lancer une deuxième phase d'update sur celle-ci?
   */
  boolean retryValidateUpdate(ICSynchSessionUpdate pSession);

  /**
   ** Commit de l'entité<br>
   */
  void commitEntity(ISynchOutput pOutS, ICSynchSessionCommit pSession) throws XMLStreamException;

  /**
   ** Une fois le commit réussi, reçoit la StampOnServer retournée par le serveur
   */
  void setNewServerStampAfterCommit(long pStamp, ISynchInput pInS, ICSynchSessionUpdate pSession);

}
