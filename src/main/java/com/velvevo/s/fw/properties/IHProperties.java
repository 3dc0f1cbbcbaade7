package com.velvevo.s.fw.properties;

/**
 * Ensemble de propriétés d'un type (code de type) et d'un code, rempli par niveaux : chaque niveau est
 * chargé par un loader, le niveau le plus haut l'emportant.
 */
public interface IHProperties {

  /** @return code du type de properties (ex : "Labels") */
  public String hGetTypeCode();

  /** @return code de ces properties */
  public String hGetCode();

  /** Nom affiché de ces properties pour le niveau pLevel. */
  public void hSetDisplayName(String pDisplayName, int pLevel);

  /** Mémorise le loader qui a chargé (et sait sauver) le niveau pLevel. */
  public void hSetLoader(HPropertiesLoaderAbstract pLoader, int pLevel);
}
