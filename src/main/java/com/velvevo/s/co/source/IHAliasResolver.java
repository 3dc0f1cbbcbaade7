package com.velvevo.s.co.source;

/**
 * Résout les alias d'une uri avant sa recherche dans une source.
 */
public interface IHAliasResolver {

  /** @return l'uri dont les alias sont résolus (pUri si aucun) */
  public String hResolveAlias(String pUri) throws Exception;
}
