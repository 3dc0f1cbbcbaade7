/*
 * Callbacks that synchronised objects call while a session writes its response: access to the
 * engine, and reporting an object as done, an object in error, or a standalone message with
 * substitution variables.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.vocab.MsgInstruction;

import javax.xml.stream.XMLStreamException;

public interface ISSynchSessionUpdate {

   ISSynchEngine getEngine();

   void publishObjectDone(ISynchObject pObject) throws XMLStreamException;

   void publishObjectInError(ISynchObject pObject, MsgInstruction pMsgNature, String pMsgText, Object... pMsgVariables) throws XMLStreamException;

   void publishMessage(ISynchOutput pOutput, MsgInstruction pMsgNature, String pMsgText, Object... pMsgVariables) throws XMLStreamException;
}
