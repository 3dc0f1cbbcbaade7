// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writer of a template's output into a byte stream with a given encoding; close() flushes it.
 */
public class FastWriter extends OutputStreamWriter {

  public FastWriter(OutputStream pOut, String pEncoding) throws UnsupportedEncodingException {
    super(pOut, pEncoding);
  }
}
