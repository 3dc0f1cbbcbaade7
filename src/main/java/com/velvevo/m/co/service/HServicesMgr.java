package com.velvevo.m.co.service;

import com.velvevo.s.fw.log.HLogMgr;

/**
 * Fabrique des lecteurs de services de l'ancienne génération : le type d'un service (attribut
 * "type" du tag "service") est le nom d'une classe IWServiceLoader ayant un constructeur sans
 * argument.
 */
public class HServicesMgr {

  /**
   * @return un nouveau lecteur pour ce type de service.
   */
  public static IWServiceLoader hGetLoader(String pType) throws Exception {
    if (pType == null) throw HLogMgr.hNewException("Le type du service est manquant.");
    // Throws ClassNotFoundException if the type names no class.
    Class vClass = Class.forName(pType);
    // Checked before instantiation, so a class that is not a loader is never constructed.
    if (!IWServiceLoader.class.isAssignableFrom(vClass)) throw HLogMgr.hNewException("La classe '" + pType + "' du type de service n'est pas un lecteur de service (IWServiceLoader).");
    return (IWServiceLoader) vClass.getDeclaredConstructor().newInstance();
  }
}
