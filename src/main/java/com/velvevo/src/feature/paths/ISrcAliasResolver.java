package com.velvevo.src.feature.paths;

/**
 * Résolution des alias de chemins ("bs:...", "bsco:..." ...) en uris ou chemins de la source.
 */
public interface ISrcAliasResolver {

  /**
   * @return le chemin résolu, ou pPath inchangé si ce chemin n'utilise pas d'alias connu.
   */
  public String resolveAlias(String pPath);

}
