package com.velvevo.src.aspect;

/**
 * Objet capable de fournir des aspects (rôles) à partir d'une définition d'aspect <code>ISrcAspectDef</code>.
 */
public interface ISrcAspectable {

  /**
   * Retourne l'aspect demandé, ou <code>null</code> si cet objet ne le fournit pas.
   * 
   * @param pDefinition la définition de l'aspect (comparée par identité par les implémentations).
   */
  public <T> T getAspect(ISrcAspectDef<T> pDefinition);

}
