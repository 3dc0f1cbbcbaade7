package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Fabrique des données de l'ancienne génération (IWADonnee, qui sont aussi des données de service
 * IWSDonnee) : le type (attribut "type" du tag de la donnée) est le nom d'une classe IWADonnee ayant
 * un constructeur sans argument.
 */
public class HADonneeMgr {

  /**
   * Nouvelle donnée de ce type, sans valeur : l'appelant lui donne sa valeur (wSetValue ou
   * wSetValueParSaxHandler).
   *
   * @param pMime type mime de la valeur, null s'il n'est pas précisé.
   * @param pCompType composant type qui déclare la donnée (null pour une donnée de service).
   */
  public static IWADonnee hNewDonnee(String pType, String pMime, IHComposantType pCompType) throws Exception {
    // The data class must have a no-argument constructor. Creation runs no other setter, so the
    // caller still has to give the value.
    IWADonnee vResult = xNewInstance(pType);
    // A null mime leaves the instance's own default in place instead of setting it to null.
    if (pMime != null) vResult.wSetMime(pMime);
    return vResult;
  }

  /**
   * Nouvelle donnée de ce type dont la valeur est la source pRef.
   */
  public static IWADonnee hNewDonneeParRef(String pType, String pMime, IHComposantType pCompType, IHSource pRef) throws Exception {
    IWADonnee vResult = hNewDonnee(pType, pMime, pCompType);
    // The mime is already set when the source is read, because hNewDonnee has just run.
    vResult.wSetValueParRef(pCompType, pRef);
    return vResult;
  }

  protected static IWADonnee xNewInstance(String pType) throws Exception {
    // A null or empty type is rejected with a readable message before any class lookup.
    if (pType == null || pType.length() == 0) throw HLogMgr.hNewException("Le type de la donnée est manquant.");
    Class vClass = Class.forName(pType);
    // The check comes before instantiation, so a class of the wrong kind never has its constructor
    // run.
    if (!IWADonnee.class.isAssignableFrom(vClass)) throw HLogMgr.hNewException("La classe '" + pType + "' du type de donnée n'est pas une donnée (IWADonnee).");
    // A missing no-argument constructor throws NoSuchMethodException. An exception from the
    // constructor comes out wrapped in InvocationTargetException.
    return (IWADonnee) vClass.getDeclaredConstructor().newInstance();
  }
}
