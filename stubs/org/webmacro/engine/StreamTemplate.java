// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro.engine;

import java.io.IOException;
import java.io.Reader;

import org.webmacro.Broker;

/**
 * A template whose text is read from a stream (read whole, and closed, on first write).
 */
public class StreamTemplate extends WMTemplate {

  private Reader fReader;

  private String fText = null;

  public StreamTemplate(Broker pBroker, Reader pReader) {
    super(pBroker);
    fReader = pReader;
  }

  @Override
  protected synchronized String getTemplateText() throws IOException {
    if (fText == null) {
      StringBuilder vBuf = new StringBuilder();
      char[] vChars = new char[4096];
      try (Reader vReader = fReader) {
        for (int n; (n = vReader.read(vChars)) > 0;) vBuf.append(vChars, 0, n);
      }
      fText = vBuf.toString();
      fReader = null;
    }
    return fText;
  }
}
