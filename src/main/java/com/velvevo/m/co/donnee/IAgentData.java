package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.xsldom.xpath.XPathContext;

import org.w3c.dom.Element;

/**
 * Une donnée agent charge une définition de composant dans l'agent à partir duquel il est appelé.
 * Ce composant pourra alors être affiché dans un template du service par l'intermédiare d'une
 * donnée de type "composant".
 *
 */
public interface IAgentData extends IData{
  /**
   * Instance statiquement définie comme donnée nulle.
   */
  public static final IAgentData NULL=(IAgentData)IData.NULL;
  /**
   * Le nom de la variable dans le script webmacro contenant le composant.
   */
  public static final String NAMEVARINSCRIPT_COMP="vComp";
  /**
   * Le nom de la variable dans le script webmacro contenant l'agent propriétaire du composant.
   */
  public static final String NAMEVARINSCRIPT_AGENT="vAgent";

  /**
   * Charge la définition d'un composant.
   * @param pComposant le composant devant être chargé.
   * @param pXPathContext Le contexte XSLT de récupération de cette donnée dans le script de l'agent.
   * @return cette donnée si elle correspond au composant chargé.
   * @throws Exception
   */
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pXPathContext) throws Exception;

  /**
   * La donnée propre au composant pComposant lu sur l'élément pNodeRoot de la source pSource (celle
   * d'un composant de sortie : WComposantSortie.wInit).
   */
  public IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception;

  /**
   * Doit être appelé après avoir chargé la définition d'un composant.
   *
   * @param pCompType
   * @param pValue
   * @param pContext
   * @throws Exception
   */
  public void wSetValue(IHComposantType pCompType,String pValue, IHContextDonnee pContext) throws Exception;

  /**
   * Doit être appelé après avoir chargé la définition d'un composant.
   *
   * @param pCompType
   * @param pDocSource
   * @throws Exception
   */
  public void wSetValueParRef(IHComposantType pCompType,IHSource pDocSource) throws Exception;

  /**
   * Doit être appelé après avoir chargé la définition d'un composant.
   *
   * @param pCompType
   * @param pHandlerPere
   * @param pContext
   * @return
   * @throws Exception
   */
  public boolean wSetValueParSaxHandler(IHComposantType pCompType,HExtraitSaxHandler pHandlerPere, IHContextDonnee pContext) throws Exception;
  
  /**
   * Spécifie le mime-type associé à la valeur du champ après un appel à wSetValue ou wSetValueParSaxHandler.
   * @param pMimeType
   */
  public void wSetMime(String pMimeType);
 }
