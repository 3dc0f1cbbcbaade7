package com.velvevo.s.co.source;

/**
 * Opération refusée sur une source faute de droits.
 */
public class WNotAllowedException extends Exception {

  /**
   * Default message used when no detail is given; the second constructor takes a specific one.
   */
  private static final long serialVersionUID = 1L;

  public WNotAllowedException() {
    super("Droits insuffisants.");
  }

  public WNotAllowedException(String pMessage) {
    super(pMessage);
  }
}
