package eu.velvevo.wspodb.synch.client;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;

/**
 ** Requète/ Réponse sur la connexion<br>
 */
public interface ICSynchRoundTrip {

  /**
   * Output carries the request; input reads the server's reply in the same exchange.
   */
  ISynchOutput getOutput();

  ISynchInput getInput();

}
