package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Type d'agent, défini par une feuille de comportement.
 */
public interface IAgtType {

  /**
   * AgentBase uses the sheet to resolve source aliases, and AgtTypeBase uses it to reach the
   * universe; without a sheet, neither is available.
   */
  public IBehaviorSheet getBehaviorSheet();

  /**
   * Partie interne : création des agents.
   */
  public interface IAgtTypeInternal extends IAgtType {

    /**
     * @return true si seule la définition racine du type est chargée.
     */
    public boolean isOnlyRootDefinitionLoaded();

    /**
     * @return true si un agent de ce type peut être créé sur cet élément.
     */
    public boolean isAgtCreatable(Element pSrcElement, ISrcNode pSrcNode, IAgtBag pAgtBag) throws Exception;

    /**
     * Crée les agents de ce type sur l'élément et les ajoute à pAgents.
     */
    public void createAgents(IAgtBag pAgtBag, ISrcNode pSrcNode, Element pSrcElement, List<IAgent> pAgents) throws Exception;
  }
}
