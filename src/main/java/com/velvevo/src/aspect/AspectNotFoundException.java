package com.velvevo.src.aspect;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Levée quand un aspect nécessaire n'est fourni par aucune des sources interrogées.
 */
public class AspectNotFoundException extends ScException {

  private static final long serialVersionUID = 1L;

  /**
   * Only the given text is kept, inside the message; no aspect object is stored.
   */
  public AspectNotFoundException(String pAspect) {
    super("Aspect not found: " + pAspect);
  }
}
