package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.log.ILogMsg.LogType;

/**
 * Publie une erreur dans les logs (le traitement continue).
 * <UL><LI>Param 1..n : parties du message (concaténées)</UL>
 * Retourne la chaine vide.
 */
public class ZXPathLogError extends ZXPathLog {

  private static final long serialVersionUID = 1L;

  /**
   * This behaves like ZXPathLog; only the message type changes, and processing goes on.
   */
  public ZXPathLogError() { super(LogType.Error); }
}
