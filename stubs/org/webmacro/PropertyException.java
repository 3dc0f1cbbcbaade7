// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro;

/**
 * A variable or property of a template could not be read; the cause is the exception thrown by the
 * accessor, if any.
 */
public class PropertyException extends Exception {

  private static final long serialVersionUID = 1L;

  public PropertyException(String pMessage) {
    super(pMessage);
  }

  public PropertyException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
