package com.velvevo.m.co.univers;

import eu.velvevo.core.service.IService;

/**
 * Fournit des services par leur code (l'univers, un atelier...).
 */
public interface IServiceProvider {

  /**
   * Le service de ce code, null s'il n'existe pas.
   */
  public IService getService(String pCode);
}
