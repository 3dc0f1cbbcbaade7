package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;

import org.w3c.dom.Document;

/**
 * Type de composant, compilé depuis une feuille de comportement (FC) : ses données, ses types
 * associés (enfants), et la création des composants principaux d'un document de contenu.
 */
public interface IHComposantType {

  public String hGetCode();

  public String hGetUrn();

  public IWUnivers hGetUnivers();

  public IWClasseComposant hGetClasseComposant();

  /**
   * HComposantType keeps an urn already set by wSetUrn and derives "/code" otherwise.
   */
  public void wInit(IWUnivers pUnivers, IWClasseComposant pClasseComposant, String pCode) throws Exception;

  public void wSetUrn(String pUrn);

  /**
   * HComposantType returns null when no child type has this code.
   */
  public IHComposantType hGetCompTypeChild(String pCode);

  public void wAddCompTypeChild(IHComposantType pCompType);

  /**
   * Crée le composant principal de ce type depuis le document pDoc de la source pSource.
   */
  public void hCreateComposantPrinc(Document pDoc, IHSource pSource, Object pContext) throws Exception;

  /**
   * HComposantType creates nothing in hCreateComposantPrinc when this returns false.
   */
  public boolean hIsComposantPrincCreatable(Document pDoc, IHSource pSource, Object pContext) throws Exception;

  /**
   * true si seule la définition racine de la FC a été compilée (le type sera relu en entier au
   * besoin).
   */
  public boolean isOnlyRootDefinitionLoaded();

  /**
   * true si les deux types ont la même définition racine.
   */
  public boolean wEqualsDefRoots(IHComposantType pCompType);

  /**
   * La donnée d'index pRef dans le type.
   */
  public IWADonnee wGetDonneeParRef(int pRef) throws Exception;

  /**
   * L'index de la donnée dans le type, -1 si elle n'y est pas.
   */
  public int wGetRefDonnee(IWADonnee pDonnee) throws Exception;

  public Object wGetContenuMgrInfo();

  public void wSetContenuMgrInfo(Object pInfo);

  public String wGetUrlPublication();

  public void wSetUrlPublication(String pUrlPublication);
}
