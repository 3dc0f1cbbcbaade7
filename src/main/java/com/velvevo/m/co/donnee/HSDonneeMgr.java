package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;

/**
 * Fabrique des données de service (IServiceData) déclarées dans un univers (attribut "type" d'un
 * tag de donnée d'un service) : le type est le nom d'une classe IServiceData ayant un constructeur
 * sans argument ; sans type, la donnée est fixe (WDonneeFixe).
 */
public class HSDonneeMgr {

  /**
   * Nouvelle donnée de ce type, sans valeur : l'appelant lui donne sa valeur (wSetValue ou
   * wSetValueParSaxHandler).
   *
   * @param pService service auquel la donnée appartient.
   * @param pDocSource document source de la déclaration (résout les références relatives).
   */
  public static IServiceData hNewDonnee(String pType, IService pService, ISrcNode pDocSource) throws Exception {
    // Unlike hNewDonneeParRef, no value is set here.
    return xNewInstance(pType);
  }

  /**
   * Nouvelle donnée de ce type dont la valeur est la source pRef.
   */
  public static IServiceData hNewDonneeParRef(String pType, IService pService, ISrcNode pRef) throws Exception {
    // Each call creates a new instance, so data objects are never shared between declarations.
    IServiceData vResult = xNewInstance(pType);
    vResult.wSetValueParRef(pService, pRef);
    return vResult;
  }

  protected static IServiceData xNewInstance(String pType) throws Exception {
    // A missing or empty type gives fixed data rather than an error, which differs from
    // HADonneeMgr.
    if (pType == null || pType.length() == 0) return new WDonneeFixe();
    Class<?> vClass = Class.forName(pType);
    // The check comes before instantiation, so a class of the wrong kind never has its constructor
    // run.
    if (!IServiceData.class.isAssignableFrom(vClass)) throw LogMgr.newException("Class '%s' of data type is not a service data (IServiceData).", pType);
    // The class needs a no-argument constructor that is accessible from here.
    return (IServiceData) vClass.getDeclaredConstructor().newInstance();
  }
}
