/*
 * Declares a synchronised entity that can be imported from a commit request, validated again on a
 * later commit pass while it waits for other entities, exported into a response from the client's
 * last stamp, and described inside a need-entities list.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;

import javax.xml.stream.XMLStreamException;

public interface ISSynchEntity extends ISynchObject {

   void importEntity(ISynchInput pRequest, ISSynchSessionCommit pSession) throws XMLStreamException;

   boolean retryValidateImport(ISSynchSessionCommit pSession);

   void exportEntity(ISynchInput pRequest, ISynchOutput pResponse, ISSynchSessionUpdate pSession, long pLastServerStamp) throws XMLStreamException;

   void writeForNeedEntity(ISynchOutput pResponse) throws Exception;

}
