/*
 * Client-side base for synch entities. It keeps the object id and writes the opening of an
 * entity's update element. It also gives subclasses the id of the synch server the session works
 * with, which LiveNodeEntityC uses to key its per-server stamps.
 */
package eu.velvevo.wspodb.synch.entity;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchEntity;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;

public abstract class EntityClientAbstract implements ICSynchEntity {
  
  protected String fObjectId;

  @Override
  public String getObjectId() {
    return fObjectId;
  }

  @Override
  public ISynchObject.ObjectType getObjectType() {
    return ISynchObject.ObjectType.entity;
  }

  @Override
  public void writeForUpdate(ISynchOutput pOutput, ICSynchSessionUpdate pSession) throws Exception {
    // Opens the element with objId and the subclass's last server stamp, and leaves it open on
    // return so that subclasses can add attributes.
    pOutput.writeStartElement(getTypeName());
    pOutput.writeAttribute("objId", getObjectId());
    pOutput.writeAttrLong("lastServerStamp", getLastServerStamp(pSession));
  }
  
  /**
   *  Récupère le dernier timestamp que l'on a sur cet objet du server
   */
  protected abstract long getLastServerStamp(ICSynchSessionUpdate pSession);
  
  
  /**
   * The id comes from the properties of the session's engine.
   */
  protected int getSynchServerId(ICSynchSessionUpdate pSession) {
    return pSession.getEngine().getSynchServerProperties().getId();
  }
}
