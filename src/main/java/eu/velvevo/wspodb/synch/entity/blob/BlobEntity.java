/*
 * Blob entity for synch. Its client-side update, commit and stamp hooks do nothing, and its last
 * server stamp is always 0. importEntity and exportEntity only check that the request element has
 * no child, then log a trace with the object id.
 */
package eu.velvevo.wspodb.synch.entity.blob;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchSessionCommit;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;
import eu.velvevo.wspodb.synch.entity.EntityClientAbstract;
import eu.velvevo.wspodb.synch.server.ISSynchSessionCommit;
import eu.velvevo.wspodb.synch.server.ISSynchSessionUpdate;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class BlobEntity extends EntityClientAbstract {

  @Override
  public String getTypeName() {
    return "blob";
  }
  
  @Override
  protected long getLastServerStamp(ICSynchSessionUpdate pSession) {
    return 0;
  }

  @Override
  public void updateEntity(ISynchInput pInput, ICSynchSessionUpdate pSession) throws XMLStreamException {
    
  }

  @Override
  public void commitEntity(ISynchOutput pOutput, ICSynchSessionCommit pSession) throws XMLStreamException {
    
  }

  @Override
  public void setNewServerStampAfterCommit(long pNewSynchStamp, ISynchInput pInput, ICSynchSessionUpdate pSession) {
    
  }
  
  @Override
  public boolean retryValidateUpdate(ICSynchSessionUpdate pSession) {
    // Returns false, unlike retryValidateImport, which returns true.
    return false;
  }
  
  public void importEntity(ISynchInput pRequest, ISSynchSessionCommit pSession, long pLastSynchStamp) throws XMLStreamException {
    // nextTag() must reach END_ELEMENT straight away. A child tag raises an exception built by
    // LogMgr that names that tag.
    if(pRequest.nextTag() != XMLStreamConstants.END_ELEMENT) {
      throw LogMgr.newException("Tag not allowed here: " + pRequest.getLocalName());
    }
    LogMgr.publishTrace("importEntity::::"+fObjectId);
  }
  

  public boolean retryValidateImport(ISSynchSessionCommit pSession) {
    return true;
  }

  public void exportEntity(ISynchInput pRequest, ISynchOutput pResponse, ISSynchSessionUpdate pSession, long pLastSynchStamp) throws XMLStreamException {
    // A null request skips the check, so export proceeds without a request body. Otherwise any
    // child tag is refused, as in importEntity.
    if((pRequest != null) && (pRequest.nextTag() != XMLStreamConstants.END_ELEMENT)) {
      throw LogMgr.newException("Tag not allowed here: " + pRequest.getLocalName());
    }
    LogMgr.publishTrace("exportEntity::::"+fObjectId);
  }
  
}
