/*
 * Server-side base for synch entities. It keeps the object id and, for writeForNeedEntity, writes
 * an empty element that names the entity by type and objId.
 */
package eu.velvevo.wspodb.synch.entity;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.server.ISSynchEntity;

public abstract class EntityServerAbstract implements ISSynchEntity {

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
  public void writeForNeedEntity(ISynchOutput pExporter) throws Exception {
    // The element is empty and carries only objId, so no body or end tag follows it.
    pExporter.writeEmptyElement(getTypeName());
    pExporter.writeAttribute("objId", fObjectId);
  }

}
