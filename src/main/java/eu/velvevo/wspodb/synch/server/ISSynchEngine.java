/*
 * Server-side engine contract, adding one entry point that reads a whole request from the input
 * and writes the matching response to the output.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.wspodb.synch.ISynchEngine;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;

public interface ISSynchEngine extends ISynchEngine {

   void executeRequest(ISynchInput pRequest, ISynchOutput pResponse);

}
