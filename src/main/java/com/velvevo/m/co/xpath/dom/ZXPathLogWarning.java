package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.log.ILogMsg.LogType;

/**
 * Publie un avertissement dans les logs.
 * <UL><LI>Param 1..n : parties du message (concaténées)</UL>
 * Retourne la chaine vide.
 */
public class ZXPathLogWarning extends ZXPathLog {

  private static final long serialVersionUID = 1L;

  /**
   * Only the published message type differs from ZXPathLog.
   */
  public ZXPathLogWarning() { super(LogType.Warning); }
}
