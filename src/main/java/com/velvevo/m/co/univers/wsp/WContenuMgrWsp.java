package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire de contenu des ateliers : pas de prescription ; les types de composant sont compilés
 * par jeu de feuilles de comportement (CompTypeSet, un dossier de l'espace des sources) et les
 * composants par contenu (CompTypeSet.ComposantsSet) ou racine (CompTypeSet.ComposantRoot), contexte
 * de leur création auquel ils sont rendus à la fin de leur initialisation. Rien n'est publié.
 */
public class WContenuMgrWsp implements IWContenuMgr {

  protected IWUnivers fUnivers = null;

  /** Les jeux de feuilles par uri. */
  protected Map fCompTypeSets = new HashMap();

  /**
   * Le jeu de feuilles du dossier pUriJeuFc de l'espace des sources (créé au premier appel).
   */
  public synchronized CompTypeSet hGetCompTypeSet(String pUriJeuFc) throws Exception {
    // Synchronized so that two first calls for the same uri share one CompTypeSet.
    CompTypeSet vResult = (CompTypeSet) fCompTypeSets.get(pUriJeuFc);
    if (vResult == null) {
      vResult = new CompTypeSet(this, pUriJeuFc);
      fCompTypeSets.put(pUriJeuFc, vResult);
    }
    return vResult;
  }

  public void hCheckUpdate(HUpdates pUpdates) throws Exception {
    Iterator vIt;
    synchronized (this) {
      // The sets are copied under the lock and reloaded outside it, so lookups and hGetCompTypeSet
      // are not blocked during recompilation. A set added during the loop is checked on the next
      // call.
      vIt = new java.util.ArrayList(fCompTypeSets.values()).iterator();
    }
    while (vIt.hasNext()) {
      CompTypeSet vSet = (CompTypeSet) vIt.next();
      try {
        // A failing set is reported in pUpdates and does not stop the remaining sets from being
        // checked.
        vSet.hLoadComposantTypes(true);
        pUpdates.hAddUpdateRessources(vSet);
      } catch (Exception e) {
        pUpdates.hAddErrorRessources(vSet, e);
      }
    }
  }

  // Pas de prescription dans un atelier

  public IWPrescription hGetPrescription(String pID) throws Exception {
    return null;
  }

  public IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception {
    throw HLogMgr.hNewException("Le gestionnaire de contenu des ateliers n'a pas de prescription.");
  }

  public IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception {
    throw HLogMgr.hNewException("Le gestionnaire de contenu des ateliers n'a pas de prescription.");
  }

  public boolean hRemovePrescription(IWPrescription pPrescr) throws Exception {
    return false;
  }

  public boolean hUnloadPrescription(IWPrescription pPrescr) throws Exception {
    return false;
  }

  public void hInitServicePrecsription(IWPrescription pPrecsription, IWService pService) throws Exception {
    throw HLogMgr.hNewException("Le gestionnaire de contenu des ateliers n'a pas de prescription.");
  }

  /**
   * Le type de l'urn (l'uri de sa feuille) parmi les jeux chargés ; null si aucun ne l'a.
   */
  public synchronized IHComposantType hGetComposantTypeParUrn(String pUrn) throws Exception {
    Iterator vIt = fCompTypeSets.values().iterator();
    while (vIt.hasNext()) {
      CompTypeSet vSet = (CompTypeSet) vIt.next();
      // Each set's root type is checked before its list. The first match wins, in HashMap order.
      // pUrn must not be null once a set is reached.
      if (vSet.fCompTypeRoot != null && pUrn.equals(vSet.fCompTypeRoot.hGetUrn())) return vSet.fCompTypeRoot;
      List vTypes = vSet.fCompTypes;
      // A set whose type list is still null is skipped.
      for (int i = 0; vTypes != null && i < vTypes.size(); i++) {
        IHComposantType vType = (IHComposantType) vTypes.get(i);
        if (pUrn.equals(vType.hGetUrn())) return vType;
      }
    }
    return null;
  }

  public void hInitComposantPrinc(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    // rien : ni publication ni ressources
  }

  /**
   * Le composant principal créé rejoint son contexte de création : la liste des composants du contenu
   * ou la racine.
   */
  public void hInitComposantPrincEnd(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    // Any other context, null included, leaves the component attached nowhere.
    if (pContextContenuMgr instanceof CompTypeSet.ComposantsSet) ((CompTypeSet.ComposantsSet) pContextContenuMgr).xAddComp(pComposantPrinc);
    else if (pContextContenuMgr instanceof CompTypeSet.ComposantRoot) ((CompTypeSet.ComposantRoot) pContextContenuMgr).xSetComp(pComposantPrinc);
  }

  public void hInitComposantAssoc(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
  }

  public void hInitComposantAssocEnd(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
  }

  public int hGetMaxSizeDonneeInMem(IHComposantType pCompType) {
    return 1000000;
  }

  public int hGetMaxSizeDonneeInMem(IWComposant pComposant) {
    return 1000000;
  }

  public int hGetMaxSizeDonneeInMem(IWService pService) {
    return 2 * 1024;
  }

  public boolean hIsComposantsSerializable(IWComposant pComposant) {
    return false;
  }

  public boolean hIsComposantsSerializable(IHComposantType pCompType) {
    return false;
  }

  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception {
    int vIdx = pUri.lastIndexOf('/');
    // For example, "a/b/doc.xml" gives "doc.xml". With no slash, or a slash only at index 0, the
    // whole uri is returned. A trailing slash gives "".
    return vIdx > 0 ? pUri.substring(vIdx + 1) : pUri;
  }

  /**
   * {re_fc} : le dossier de la feuille du type, {re_fo} : le dossier commun du jeu de feuilles
   * (contexte : un agent, un composant ou un type).
   */
  public String hResolveUrl(String pUrl, Object pContext) throws Exception {
    String vResult = pUrl;
    IHComposantType vType = null;
    if (pContext instanceof IWAgent) vType = ((IWAgent) pContext).hGetComposant().hGetComposantType();
    else if (pContext instanceof IWComposant) vType = ((IWComposant) pContext).hGetComposantType();
    else if (pContext instanceof IHComposantType) vType = (IHComposantType) pContext;
    // Without a type or an XInfoCompType, vInfo is null. That is an error only if an alias
    // actually appears.
    XInfoCompType vInfo = vType != null && vType.wGetContenuMgrInfo() instanceof XInfoCompType ? (XInfoCompType) vType.wGetContenuMgrInfo() : null;
    if (vResult.indexOf("{re_fc}") >= 0) {
      if (vInfo == null) throw HLogMgr.hNewException("L'alias {re_fc} ne peut être utilisé dans le contexte : " + pContext);
      // Every occurrence is replaced, and {re_fc} is replaced before {re_fo}. For example, with
      // fUriFcs "/fcs" and code "doc", "{re_fc}/a.css" becomes "/fcs/doc/a.css".
      vResult = vResult.replace("{re_fc}", vInfo.fUrlSourceReFc);
    }
    if (vResult.indexOf("{re_fo}") >= 0) {
      if (vInfo == null) throw HLogMgr.hNewException("L'alias {re_fo} ne peut être utilisé dans le contexte : " + pContext);
      vResult = vResult.replace("{re_fo}", vInfo.fUrlSourceReFo);
    }
    return vResult;
  }

  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception {
    // rien n'est publié
  }

  public void hInitServiceUnivers(IWService pService) throws Exception {
    // For example, service code "abc" gives "/se/abc/".
    pService.wSetUrlPublication("/se/" + pService.hGetCode() + "/");
  }

  public void wInitBegin(IWUnivers pUnivers) throws Exception {
    // XFcSaxHandler reads this field through its CompTypeSet, so sets must be loaded only after
    // this call.
    fUnivers = pUnivers;
  }

  public void wInitEnd(IWUnivers pUnivers) throws Exception {
  }

  public synchronized void wRemoveUnivers() throws Exception {
    // Cached sets are dropped. A later hGetCompTypeSet builds a new set.
    fCompTypeSets.clear();
  }

  public synchronized void wUnloadUnivers() throws Exception {
    fCompTypeSets.clear();
  }
}
