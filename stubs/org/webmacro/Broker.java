// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The broker: shared entry point that hands out writers for template output.
 */
public class Broker {

  private static final Broker sBroker = new Broker();

  protected Broker() {
  }

  public static Broker getBroker() {
    return sBroker;
  }

  /** A writer into pOut encoding characters with pEncoding. */
  public FastWriter getFastWriter(OutputStream pOut, String pEncoding) throws UnsupportedEncodingException {
    return new FastWriter(pOut, pEncoding);
  }
}
