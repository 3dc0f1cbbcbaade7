// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro.engine;

import org.webmacro.Broker;

/**
 * A template whose text is given as a string.
 */
public class StringTemplate extends WMTemplate {

  private final String fText;

  public StringTemplate(Broker pBroker, String pText) {
    super(pBroker);
    fText = pText == null ? "" : pText;
  }

  @Override
  protected String getTemplateText() {
    return fText;
  }
}
