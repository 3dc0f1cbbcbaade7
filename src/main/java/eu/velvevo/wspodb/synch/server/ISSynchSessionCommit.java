/*
 * Adds what a commit session needs to the update-session callbacks: a token that identifies it
 * across requests, a record of entities an import must wait for, per-object results (new stamp,
 * rejected conflict or merged conflict), and closed or expiry checks that the engine's cleanup
 * uses.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;

import javax.xml.stream.XMLStreamException;

public interface ISSynchSessionCommit extends ISSynchSessionUpdate {

   String getSessionToken();

   void executeRequest(ISynchInput pRequest, ISynchOutput pResponse);

   void needEntity(ISSynchEntity pDataFile);

   void publishNewServerStamp(Long pNewServerStamp) throws XMLStreamException;

   void publishRejectedConflict() throws XMLStreamException;

   ISynchOutput publishMergedConflict(Long pNewServerStamp) throws XMLStreamException;

   boolean isClosed();

   boolean isClosedOrOutOfDate(long pCurrentTime);
}
