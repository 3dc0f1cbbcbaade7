package com.velvevo.m.co.composant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;

import org.w3c.dom.Element;

/**
 * Composant d'une prescription : instance d'un type de composant (IHComposantType), lu dans une
 * source. Il produit les agents des instances de formation. Un composant principal porte des
 * composants associés.
 */
public interface IWComposant {

  public String hGetCode();

  public IHComposantType hGetComposantType();

  public IWUnivers hGetUnivers();

  /**
   * WComposant starts the title and the description at IWADonnee.NULL rather than null.
   */
  public IWADonnee hGetIntitule();

  public IWADonnee hGetDescriptif();

  /**
   * La source du composant (son document).
   */
  public IHSource hGetDocSource();

  /**
   * L'élément source du composant dans son document.
   */
  public Element hGetElemSource();

  /**
   * In WComposant, true exactly when there is no host component.
   */
  public boolean hIsComposantPrincipal();

  /**
   * The topmost host; a main component returns itself.
   */
  public IWComposant hGetComposantPrincipal();

  /**
   * Le composant qui héberge ce composant associé, null pour un composant principal.
   */
  public IWComposant hGetComposantPere();

  /**
   * Le composant associé de ce code, null s'il n'existe pas.
   */
  public IWComposant hGetCompAssoc(String pCode);

  /**
   * Nouvel agent de ce composant dans l'instance pInstance.
   */
  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception;

  /**
   * Information propre au gestionnaire de contenu qui a chargé le composant.
   */
  public Object wGetContenuMgrInfo();

  public void wSetContenuMgrInfo(Object pInfo);

  public String wGetUrlPublication();

  public void wSetUrlPublication(String pUrlPublication);

  /**
   * Url d'une nouvelle ressource de publication du composant, d'extension pExtension.
   */
  public String wNewPublicationRessource(String pExtension) throws Exception;
}
