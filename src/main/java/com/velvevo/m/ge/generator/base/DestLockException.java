package com.velvevo.m.ge.generator.base;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Opération sur une destination de génération dont le générateur ne détient pas le verrou.
 */
public class DestLockException extends ScException {

  /**
   * Raised when generate or wResetDestination runs before initDestination has obtained the lock.
   */
  public DestLockException(String pMessage) {
    super(pMessage);
  }

}
