// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro;

import java.io.IOException;

/**
 * A template: writes its text with the context's variables substituted.
 */
public interface Template {

  public void write(FastWriter pOut, Context pContext) throws PropertyException, IOException;
}
