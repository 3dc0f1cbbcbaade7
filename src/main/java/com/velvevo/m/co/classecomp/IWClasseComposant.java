package com.velvevo.m.co.classecomp;

/**
 * Classe de composant déclarée dans l'univers : elle donne la classe du lecteur (IHComposantTypeLoader)
 * des feuilles de comportement de ses types, et éventuellement la classe de ces types.
 */
public interface IWClasseComposant {

  /**
   * The last segment of hGetUrn.
   */
  public String hGetCode();

  /**
   * Urn de la classe dans l'univers : "/code" pour une classe racine, urn de l'hébergeur + "/code"
   * sinon.
   */
  public String hGetUrn();

  /**
   * Classe du lecteur des types de composant, null si non déclarée.
   */
  public Class hGetLoaderClasse();

  /**
   * Classe des types de composant ; null : le lecteur donne la sienne.
   */
  public Class hGetCompTypeClasse();

  /**
   * Class set by wSetDialogClasse in AgtTypeDef; null when none was set.
   */
  public Class hGetDialogClasse();
}
