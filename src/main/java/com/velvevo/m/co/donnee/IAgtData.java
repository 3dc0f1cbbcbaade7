package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;

/**
 * Donnée d'un type d'agent, lue dans sa définition puis attachée à chaque agent.
 */
public interface IAgtData extends IData {

  /**
   * Loading this interface requires IData.NULL to also be an IAgtData. If it is not, the cast
   * fails during class initialisation.
   */
  public static final IAgtData NULL = (IAgtData) IData.NULL;

  /**
   * This is the name under which the agent is exposed to scripts. WDonneeWebMacroDynamique uses
   * the same name.
   */
  public static final String NAMEVARINSCRIPT_AGENT = "vAgent";

  /**
   * La donnée propre à l'agent pAgent (elle-même si elle ne dépend pas de l'agent).
   */
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception;

  public void wSetMime(String pMimeType);

  public void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pDataResolver) throws Exception;

  /**
   * The value is read from pDocSource instead of being given as inline text.
   */
  public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception;

  /**
   * true si la donnée lit elle-même son contenu dans le flux SAX du handler père.
   */
  public boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pDataResolver) throws Exception;
}
