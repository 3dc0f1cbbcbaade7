package com.velvevo.m.co.univers;

/**
 * Fournit, pour une ancre d'url de l'univers (autre que "u"), le fournisseur de services d'un
 * contexte identifié par son id (ex : un atelier).
 */
public interface IContextualServiceProvider {

  /**
   * null si le contexte est inconnu.
   */
  public IServiceProvider getServiceProvider(String pContextId) throws Exception;
}
