package com.velvevo.m.co.composant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base des composants : un composant est lu sur un élément d'une source (l'élément racine du document
 * pour un composant principal, un élément fils pour un composant associé, nommé par le code de son
 * type) ; il est créé par son type (HComposantType.hCreateComposantPrinc) avec le constructeur sans
 * argument puis wInitComposant. Une sous-classe lit ce qui lui est propre dans wInit et crée ses
 * agents (hNewAgent).
 */
public abstract class WComposant implements IWComposant {

  protected IHComposantType fComposantType = null;

  protected String fCode = null;

  protected WComposant fComposantPere = null;

  protected Element fElemSource = null;

  protected IHSource fDocSource = null;

  /** Composants associés, par code. */
  protected Map fCompAssocs = new HashMap();

  protected IWADonnee fIntitule = IWADonnee.NULL;

  protected IWADonnee fDescriptif = IWADonnee.NULL;

  protected Object fContenuMgrInfo = null;

  protected String fUrlPublication = null;

  public String hGetCode() {
    return fCode;
  }

  public IHComposantType hGetComposantType() {
    return fComposantType;
  }

  public IWUnivers hGetUnivers() {
    // Delegates to the type, so wInitComposant must have run first.
    return fComposantType.hGetUnivers();
  }

  public IWADonnee hGetIntitule() {
    return fIntitule;
  }

  public IWADonnee hGetDescriptif() {
    return fDescriptif;
  }

  public IHSource hGetDocSource() {
    return fDocSource;
  }

  public Element hGetElemSource() {
    return fElemSource;
  }

  public boolean hIsComposantPrincipal() {
    return fComposantPere == null;
  }

  public IWComposant hGetComposantPrincipal() {
    // Walks up the hosts; a main component returns itself.
    WComposant vResult = this;
    while (vResult.fComposantPere != null)
      vResult = vResult.fComposantPere;
    return vResult;
  }

  public IWComposant hGetComposantPere() {
    return fComposantPere;
  }

  public IWComposant hGetCompAssoc(String pCode) {
    return (IWComposant) fCompAssocs.get(pCode);
  }

  public abstract IWAgent hNewAgent(IWInstFormation pInstance) throws Exception;

  public Object wGetContenuMgrInfo() {
    return fContenuMgrInfo;
  }

  public void wSetContenuMgrInfo(Object pInfo) {
    fContenuMgrInfo = pInfo;
  }

  public String wGetUrlPublication() {
    return fUrlPublication;
  }

  public void wSetUrlPublication(String pUrlPublication) {
    fUrlPublication = pUrlPublication;
  }

  /**
   * Nouvelle ressource (fichier vide) dans l'espace des publications, sous l'url de publication du
   * composant : son url.
   */
  public String wNewPublicationRessource(String pExtension) throws Exception {
    // The extension must include its dot, since none is added. For example, a publication url of
    // "/pub/c1/" gives the prefix "/pub/c1/xx"; with id "42" and extension ".xml" the result is
    // "/pub/c1/xx42.xml".
    String vPrefix = wGetUrlPublication().concat("xx");
    String vID = hGetUnivers().hGetEspacePublications().hNewRandomFile(vPrefix, pExtension);
    return vPrefix.concat(vID).concat(pExtension);
  }

  /**
   * Initialise le composant de type pCompType lu sur pNodeRoot (composant associé de pPere, ou
   * principal si pPere est null), puis ses composants associés : les éléments fils de pNodeRoot dont
   * le nom est le code d'un type fils de pCompType. Le gestionnaire de contenu de l'univers en est
   * averti avant et après (pContextContenuMgr : son contexte, la prescription en cours de chargement).
   */
  public void wInitComposant(IHComposantType pCompType, WComposant pPere, Element pNodeRoot, IHSource pSource, String pCode, Object pContextContenuMgr) throws Exception {
    fComposantType = pCompType;
    fComposantPere = pPere;
    fElemSource = pNodeRoot;
    fDocSource = pSource;
    fCode = pCode;
    // Registered in the host before its own init, so the host can already find it by code; a
    // second associate with the same code replaces the first.
    if (pPere != null) pPere.fCompAssocs.put(pCode, this);
    // Le gestionnaire de contenu de l'univers fixe l'url de publication et ses informations.
    IWContenuMgr vMgr = pCompType.hGetUnivers() != null ? pCompType.hGetUnivers().hGetContenuMgr() : null;
    if (vMgr != null) {
      // Main components pass the loading context; associates get only the node and the source.
      if (pPere == null) vMgr.hInitComposantPrinc(this, pNodeRoot, pSource, pContextContenuMgr);
      else vMgr.hInitComposantAssoc(this, pNodeRoot, pSource);
    }
    // Runs after the manager's start hook and before the associates are built, so associates find
    // their host already initialised.
    wInit(pNodeRoot, pSource);
    for (org.w3c.dom.Node vChild = pNodeRoot.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild instanceof Element) {
        // Same naming rule as hIsComposantPrincCreatable: the local name, or else the node name.
        String vName = vChild.getLocalName() != null ? vChild.getLocalName() : vChild.getNodeName();
        IHComposantType vTypeAssoc = pCompType.hGetCompTypeChild(vName);
        // Children without a matching child type, or whose type is not an HComposantType, are
        // skipped; text and comment nodes are skipped too.
        if (vTypeAssoc instanceof HComposantType) {
          WComposant vAssoc = ((HComposantType) vTypeAssoc).xNewComposant();
          // Recursive: the associate builds its own associates from its type's child types,
          // sharing this source and loading context.
          vAssoc.wInitComposant(vTypeAssoc, this, (Element) vChild, pSource, vName, pContextContenuMgr);
        }
      }
    }
    // The end hook runs after all associates are built, so the manager sees the whole subtree.
    if (vMgr != null) {
      if (pPere == null) vMgr.hInitComposantPrincEnd(this, pNodeRoot, pSource, pContextContenuMgr);
      else vMgr.hInitComposantAssocEnd(this, pNodeRoot, pSource);
    }
  }

  /**
   * Lecture de ce qui est propre au composant sur son élément source.
   */
  protected void wInit(Element pNodeRoot, IHSource pSource) throws Exception {
  }

  public String toString() {
    return "<composant code=\"" + fCode + "\" type=\"" + (fComposantType != null ? fComposantType.hGetUrn() : null) + "\"/>";
  }
}
