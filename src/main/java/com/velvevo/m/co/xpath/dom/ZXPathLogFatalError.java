package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.log.ILogMsg.LogType;

/**
 * Erreur fatale : arrête le calcul en cours (transformation XSL, évaluation XPath) avec ce message.
 * <UL><LI>Param 1..n : parties du message (concaténées)</UL>
 */
public class ZXPathLogFatalError extends ZXPathLog {

  private static final long serialVersionUID = 1L;

  /**
   * FatalError makes ZXPathLog.xExecute throw, so this function never returns a value.
   */
  public ZXPathLogFatalError() { super(LogType.FatalError); }
}
