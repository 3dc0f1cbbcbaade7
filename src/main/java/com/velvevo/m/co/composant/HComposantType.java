package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base des types de composants : un type porte son code, son urn dans l'univers, sa classe de
 * composant (déclarée dans l'univers), ses types fils (ceux de ses composants associés) et les
 * données qu'il déclare (repérées par leur rang : wGetRefDonnee / wGetDonneeParRef). Il crée ses
 * composants (classe xGetClassComposant, constructeur sans argument) : un composant principal sur
 * l'élément racine d'un document dont le nom est le code du type.
 */
public abstract class HComposantType implements IHComposantType, IHAliasResolver {

  protected IWUnivers fUnivers = null;

  protected IWClasseComposant fClasseComposant = null;

  protected String fCode = null;

  protected String fUrn = null;

  protected Map fCompTypeChilds = new HashMap();

  /** Données déclarées par le type, repérées par leur rang. */
  protected List fDonnees = new ArrayList();

  protected Object fContenuMgrInfo = null;

  protected String fUrlPublication = null;

  /** Vrai si seule la définition racine du type a été lue (LoadOnlyRootDefSaxException). */
  protected boolean fOnlyRootDefinitionLoaded = false;

  /**
   * La classe des composants de ce type (une sous-classe de WComposant).
   */
  protected abstract Class xGetClassComposant();

  public WComposant xNewComposant() throws Exception {
    // The component class needs an accessible no-argument constructor; otherwise reflection throws
    // and the exception reaches the caller.
    return (WComposant) xGetClassComposant().getDeclaredConstructor().newInstance();
  }

  public String hGetCode() {
    return fCode;
  }

  public String hGetUrn() {
    return fUrn;
  }

  public IWUnivers hGetUnivers() {
    return fUnivers;
  }

  public IWClasseComposant hGetClasseComposant() {
    return fClasseComposant;
  }

  public void wInit(IWUnivers pUnivers, IWClasseComposant pClasseComposant, String pCode) throws Exception {
    fUnivers = pUnivers;
    fClasseComposant = pClasseComposant;
    fCode = pCode;
    // An urn set earlier through wSetUrn survives wInit; otherwise code "x" gives "/x".
    if (fUrn == null) fUrn = "/".concat(pCode);
  }

  public void wSetUrn(String pUrn) {
    fUrn = pUrn;
  }

  public IHComposantType hGetCompTypeChild(String pCode) {
    return (IHComposantType) fCompTypeChilds.get(pCode);
  }

  public void wAddCompTypeChild(IHComposantType pCompType) {
    // Keyed by the child's code, so a second child with the same code replaces the first.
    fCompTypeChilds.put(pCompType.hGetCode(), pCompType);
  }

  /**
   * Le composant principal lu sur l'élément racine de pDoc (si pDoc est un document de ce type :
   * hIsComposantPrincCreatable) ; son code est l'attribut "code" de cet
   * élément, à défaut le nom de la source sans extension. pContext est celui du gestionnaire de
   * contenu (la prescription en cours de chargement).
   */
  public void hCreateComposantPrinc(Document pDoc, IHSource pSource, Object pContext) throws Exception {
    // Le gestionnaire de contenu propose chaque document à tous les types : seul celui du type est lu.
    if (!hIsComposantPrincCreatable(pDoc, pSource, pContext)) return;
    Element vRoot = pDoc.getDocumentElement();
    String vCode = vRoot.getAttribute("code");
    // DOM returns an empty string for a missing attribute, so both cases fall back to the source
    // name.
    if (vCode == null || vCode.length() == 0) {
      vCode = pSource.hGetName();
      int vPoint = vCode.lastIndexOf('.');
      // vPoint > 0 keeps a leading dot: "fiche.xml" gives "fiche", "a.b.xml" gives "a.b", and
      // ".xml" stays ".xml".
      if (vPoint > 0) vCode = vCode.substring(0, vPoint);
    }
    WComposant vComp = xNewComposant();
    vComp.wInitComposant(this, null, vRoot, pSource, vCode, pContext);
  }

  /**
   * Un composant principal de ce type se crée sur un document dont l'élément racine porte le code du
   * type.
   */
  public boolean hIsComposantPrincCreatable(Document pDoc, IHSource pSource, Object pContext) throws Exception {
    Element vRoot = pDoc.getDocumentElement();
    // A document without a root element never matches.
    if (vRoot == null) return false;
    // The local name is null for elements built without namespaces, so the node name is used; a
    // prefixed "p:x" then does not match code "x".
    String vName = vRoot.getLocalName() != null ? vRoot.getLocalName() : vRoot.getNodeName();
    return vName.equals(fCode);
  }

  public boolean isOnlyRootDefinitionLoaded() {
    return fOnlyRootDefinitionLoaded;
  }

  /** Fixé par la lecture partielle d'une feuille, levé quand le type est relu en entier. */
  public void wSetOnlyRootDefinitionLoaded(boolean pOnlyRootDefinitionLoaded) {
    fOnlyRootDefinitionLoaded = pOnlyRootDefinitionLoaded;
  }

  /**
   * Deux types ont la même définition racine s'ils sont de la même classe de composant, de même
   * classe Java et de même code.
   */
  public boolean wEqualsDefRoots(IHComposantType pCompType) {
    // Classes and the classe de composant are compared by identity, the code by value; two null
    // codes count as equal.
    return pCompType != null && pCompType.getClass() == getClass() && pCompType.hGetClasseComposant() == fClasseComposant
        && (fCode == null ? pCompType.hGetCode() == null : fCode.equals(pCompType.hGetCode()));
  }

  public IWADonnee wGetDonneeParRef(int pRef) throws Exception {
    // Valid ranks run from 0 to size - 1.
    if (pRef < 0 || pRef >= fDonnees.size()) throw new Exception("Aucune donnée de rang " + pRef + " dans le composant type " + this + ".");
    return (IWADonnee) fDonnees.get(pRef);
  }

  /**
   * Le rang de la donnée dans le type (elle y est ajoutée si elle n'y est pas encore).
   */
  public synchronized int wGetRefDonnee(IWADonnee pDonnee) throws Exception {
    // indexOf uses equals, so a datum equal to one already present gets that rank instead of being
    // added again.
    int vRef = fDonnees.indexOf(pDonnee);
    if (vRef < 0) {
      fDonnees.add(pDonnee);
      // Data are only appended in this class, so ranks never shift. With two data present, a new
      // one gets rank 2.
      vRef = fDonnees.size() - 1;
    }
    return vRef;
  }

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
   * Les uris des sources lues pour ce type sont résolues par le gestionnaire de contenu de l'univers,
   * dans le contexte de ce type.
   */
  public String hResolveAlias(String pUri) throws Exception {
    // Without an univers or a content manager, the uri is returned unchanged.
    return fUnivers != null && fUnivers.hGetContenuMgr() != null ? fUnivers.hGetContenuMgr().hResolveUrl(pUri, this) : pUri;
  }

  public String toString() {
    return "<composanttype urn=\"" + fUrn + "\" class=\"" + getClass().getName() + "\"/>";
  }
}
