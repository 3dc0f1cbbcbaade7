package com.velvevo.m.bdp.module;

/**
 * Un module d'un type d'objet (sauvegarde, renommage, facette, ...), enregistré sous un code dans le type.
 */
public interface IHModule {

  /**
   * Appelé une fois tous les modules du type chargés, pour que ce module retrouve les modules qu'il référence.
   */
  public void wLinkModules();

}
