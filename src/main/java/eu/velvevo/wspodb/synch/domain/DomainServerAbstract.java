/*
 * Server-side base for domain synch objects: it holds the object id that subclasses set and
 * reports the domain object type.
 */
package eu.velvevo.wspodb.synch.domain;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.server.ISSynchDomain;

public abstract class DomainServerAbstract implements ISSynchDomain {

  protected String fObjectId;

  @Override
  public String getObjectId() {
    return fObjectId;
  }
  
  @Override
  public ISynchObject.ObjectType getObjectType() {
    return ISynchObject.ObjectType.domain;
  }
  
}
