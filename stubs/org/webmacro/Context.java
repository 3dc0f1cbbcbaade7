// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables a template reads ($name), set by put.
 */
public class Context {

  protected final Broker fBroker;

  protected final Map<Object, Object> fVars = new HashMap<Object, Object>();

  public Context(Broker pBroker) {
    fBroker = pBroker;
  }

  public Object put(Object pName, Object pValue) {
    return fVars.put(pName, pValue);
  }

  public Object get(Object pName) {
    return fVars.get(pName);
  }

  public boolean containsKey(Object pName) {
    return fVars.containsKey(pName);
  }
}
