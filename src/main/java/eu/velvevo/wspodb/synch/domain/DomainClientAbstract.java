/*
 * Client-side base for synch objects of the domain type. It keeps the object id and writes the
 * start of an update element. Subclasses supply the element name through getTypeName() and the
 * stamp through getLastServerStamp(session).
 */
package eu.velvevo.wspodb.synch.domain;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchDomain;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;

public abstract class DomainClientAbstract implements ICSynchDomain {

  protected String fObjectId;
  
  @Override
  public String getObjectId() {
    return fObjectId;
  }

  @Override
  public ISynchObject.ObjectType getObjectType() {
    return ISynchObject.ObjectType.domain;
  }

  @Override
  public void writeForUpdate(ISynchOutput pOutput, ICSynchSessionUpdate pSession) throws Exception {
    // Opens the element and writes objId and lastServerStamp on it. The element is left open on
    // return.
    pOutput.writeStartElement(getTypeName());
    pOutput.writeAttribute("objId", getObjectId());
    pOutput.writeAttrLong("lastServerStamp", getLastServerStamp(pSession));
  }

}
