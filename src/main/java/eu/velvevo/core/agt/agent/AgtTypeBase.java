package eu.velvevo.core.agt.agent;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.impl.BehaviorSheet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base des types d'agents, compilés par un AgtTypeLoaderBase depuis un élément d'une feuille de
 * comportement (successeur de HComposantType). Un type porte son code, sa classe de composant
 * déclarée dans l'univers, son titre et ses types fils ; il crée ses agents (classe
 * getDefaultAgtClass(), constructeur sans argument) : un agent par type, ses agents fils étant créés
 * par les types fils, dans l'ordre de la feuille.
 */
public abstract class AgtTypeBase implements IAgtType.IAgtTypeInternal {

  protected IBehaviorSheet fBehaviorSheet = null;

  /** Classe de composant déclarée dans l'univers (lecteur, dialogue, pages résultat). */
  protected IWClasseComposant fAgtTypeDef = null;

  protected String fCode = null;

  /** Rôle et axe de la référence de l'agent principal (type racine seulement). */
  protected String fRole = null;

  protected String fAxis = null;

  protected AgtTypeBase fParentType = null;

  /**
   * The order of child types is the order in which child agents are created.
   */
  protected List<AgtTypeBase> fChildTypes = new ArrayList<AgtTypeBase>();

  protected IAgtData fTitle = IAgtData.NULL;

  protected boolean fOnlyRootDefinitionLoaded = false;

  /**
   * Appelé par le lecteur à l'ouverture de l'élément du type.
   */
  public void initAgtType(IBehaviorSheet pBehaviorSheet, IWClasseComposant pAgtTypeDef, AgtTypeBase pParentType, String pCode, String pRole, String pAxis) {
    fBehaviorSheet = pBehaviorSheet;
    fAgtTypeDef = pAgtTypeDef;
    fParentType = pParentType;
    fCode = pCode;
    fRole = pRole;
    fAxis = pAxis;
  }

  @Override
  public IBehaviorSheet getBehaviorSheet() {
    return fBehaviorSheet;
  }

  public IWUnivers getUniverse() {
    return fBehaviorSheet instanceof BehaviorSheet ? ((BehaviorSheet) fBehaviorSheet).getUniverse() : null;
  }

  public IWClasseComposant getAgtTypeDef() {
    return fAgtTypeDef;
  }

  public String getCode() {
    return fCode;
  }

  public AgtTypeBase getParentType() {
    return fParentType;
  }

  public List<AgtTypeBase> getChildTypes() {
    return fChildTypes;
  }

  public void addChildType(AgtTypeBase pChildType) {
    fChildTypes.add(pChildType);
  }

  public IAgtData getTitle() {
    return fTitle;
  }

  public void setTitle(IAgtData pTitle) {
    fTitle = pTitle;
  }

  @Override
  public boolean isOnlyRootDefinitionLoaded() {
    return fOnlyRootDefinitionLoaded;
  }

  public void setOnlyRootDefinitionLoaded(boolean pOnlyRoot) {
    fOnlyRootDefinitionLoaded = pOnlyRoot;
  }

  /**
   * Aucune condition n'est définie sur l'élément source : un agent est créable dès qu'il y a un
   * élément.
   */
  @Override
  public boolean isAgtCreatable(Element pSrcElement, ISrcNode pSrcNode, IAgtBag pAgtBag) throws Exception {
    // A null element is the only case that refuses creation.
    return pSrcElement != null;
  }

  /**
   * Crée l'agent principal de ce type sur l'élément (référence : pas de noeud, rôle et axe du type),
   * avec ses agents fils.
   */
  @Override
  public void createAgents(IAgtBag pAgtBag, ISrcNode pSrcNode, Element pSrcElement, List<IAgent> pAgents) throws Exception {
    // A type from a root-only load has no child types to build, so creation is refused.
    if (fOnlyRootDefinitionLoaded) throw LogMgr.newException("Agent type %s is only partially loaded.", this);
    pAgents.add(xNewAgent(pAgtBag, pSrcNode, pSrcElement, null));
  }

  /**
   * Crée un agent de ce type (fils de pParent, ou principal si pParent est null), initialise ses
   * données sur l'élément source puis crée ses agents fils.
   */
  protected AgentBase xNewAgent(IAgtBag pAgtBag, ISrcNode pSrcNode, Element pSrcElement, AgentBase pParent) throws Exception {
    AgentBase vAgent;
    try {
      vAgent = (AgentBase) getDefaultAgtClass().getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Agent class of type %s can not be instantiated.", this);
    }
    // A main agent gets a fresh reference with no node id. A child agent gets the type code, so
    // getAgtChild() finds it by that code.
    Object vCode = pParent == null ? pAgtBag.newAgtPrincRef(null, fRole, fAxis) : fCode;
    // The agent is attached before its data are initialised, so it sits in the tree for XPath and
    // getAgtUri() works in error messages.
    vAgent.initAgent(this, pAgtBag, pSrcNode, pSrcElement, pParent, vCode);
    // A context from the bag's pool is reused; a new one is used only when the bag has no pool,
    // and that one is not given back.
    XPathContext vXPathContext = pAgtBag instanceof IAgtBag.IAgtBagInternal ? ((IAgtBag.IAgtBagInternal) pAgtBag).popXPathContext() : new XPathContext();
    try {
      // Both the current node and the expression node are the source element.
      vXPathContext.pushCurrentNodeAndExpression(pSrcElement, pSrcElement);
      vAgent.initDatas(vXPathContext);
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Initialisation of agent %s failed.", vAgent.getAgtUri());
    } finally {
      // The context is always given back to the pool, even when initialisation fails.
      if (pAgtBag instanceof IAgtBag.IAgtBagInternal) ((IAgtBag.IAgtBagInternal) pAgtBag).freeXPathContext(vXPathContext);
    }
    // Child agents are built after this agent's data, on the same source element, in child-type
    // order.
    for (AgtTypeBase vChildType : fChildTypes) {
      vChildType.xNewAgent(pAgtBag, pSrcNode, pSrcElement, vAgent);
    }
    // The element is marked complete only once all its child agents are appended.
    vAgent.setComplete(true);
    return vAgent;
  }

  /**
   * @return la classe des agents de ce type (constructeur sans argument, sous-classe de AgentBase).
   */
  protected abstract Class getDefaultAgtClass();

  @Override
  public String toString() {
    return "<agtType code=\"" + fCode + "\" urn=\"" + (fAgtTypeDef != null ? fAgtTypeDef.hGetUrn() : "") + "\" bs=\""
        + (fBehaviorSheet != null && fBehaviorSheet.getBsSrcNode() != null ? fBehaviorSheet.getBsSrcNode().getSrcUri() : "") + "\"/>";
  }
}
