/*
 * Manages a universe's content as folders in source, publication, component and universe spaces.
 * It loads and caches prescriptions by ID in fPrescriptions. It builds publication and resource
 * URLs for principal and associated components, services and associated component types. It
 * rewrites {re_xx} and {ww_xx} aliases into source or publication URLs. wInitBegin must run first
 * to set the universe and the "/fo/" prescription folder; wInitEnd then resolves the "/re/"
 * universe resources and copies them to the publication space. hCheckUpdate repeats that copy and
 * lets each loaded prescription check itself.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire de contenu du type système de fichier.<br/>
 * Le contenu est compilé dans un espace de compilation et publié dans un espace de publication.<br/>
 */
public class WContenuMgrFs implements IWContenuMgr {
  /**
   * émulation des jeux de composant types partagés entre les prescriptions.<br/>
   */
  protected boolean fIsCompTypeShared = true;
  /**
   * Maps a source folder URI to a WeakReference on a component type map. Stale entries are removed
   * lazily by xGetSharedJeuCompType. Every shown method that reads or writes this map holds the
   * instance lock.
   */
  protected Map fSharedJeuCompTypes = new HashMap();
  /**
   * Path in the universe space where xCopyReUn serializes the universe resource folder and where
   * xInitReUn reads it back at the next initialisation.
   */
  public final static String URI_RESSOURCES = "reunivers.obj";
  
  // L'univers que l'on encapsule
  protected IWUnivers fUnivers = null;
  // Les prescriptions chargées de l'univers
  protected HashMap fPrescriptions = new HashMap();
  
  /**
   * Le dossier de ressources de l'univers dans l'espace des sources.
   */
  protected IHSource fFolderSourceReUn = null;
  /**
   * L'url du dossier contenant les prescription du service
   */
  protected String fUriListePrescriptions = null;
  
  // ***************************************************************************
  // Implémentation de l'interface IWContenuMgr
  // **************************************************************************
  
  public final void hCheckUpdate(HUpdates pUpdates) throws Exception {
    // A failed resource copy is logged and recorded as an error in pUpdates, but it does not stop
    // the prescription checks below.
    try {
      if (xCopyReUn()) {
        pUpdates.hAddUpdateRessources(this);
      } else {
        pUpdates.hAddNoUpdateRessources(this);
      }
    } catch (Exception e) {
      HLogMgr.hAddMessage(e, "Echec à la copie des ressources de l'univers de l'epace source vers l'espace de publication.");
      pUpdates.hAddErrorRessources(this, e);
    }
    // wRemoveUnivers and wUnloadUnivers set fPrescriptions to null, so this loop requires a
    // universe that is still loaded.
    Iterator vIt = fPrescriptions.values().iterator();
    while (vIt.hasNext()) {
      IWPrescription vPresc = (IWPrescription)vIt.next();
      vPresc.hCheckUpdate(pUpdates);
    }
    
  }
  /**
   * The cast means the prescription must be a WPrescription; this holds for those returned by
   * hGetPrescription.
   */
  public final IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception {
    return ((WPrescription)pPrescription).xGetComposantParRef(pRef);
  }
  
  public final IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception {
    return ((WPrescription)pPrescription).xGetComposantPrinc(pCode);
  }
  
  /**
   * The URN has the form prescriptionCode/principalTypeCode[/childCode...]. For example,
   * "p1/art/img" loads p1 if needed, finds "art" in its component type map, then finds the child
   * "img". StringTokenizer skips empty tokens, so "/p1//art" resolves like "p1/art". A URN with
   * fewer than two tokens throws. So does a code that is not found at any level.
   */
  public final IHComposantType hGetComposantTypeParUrn(String pUrn) throws Exception {
    // Retrouver le composant principal
    StringTokenizer vTok = new StringTokenizer(pUrn, "/");
    String vCd = null;
    WPrescription vPresc;
    IHComposantType vComptType;

    if (vTok.hasMoreTokens()) {
      // Le code de prescription
      vCd = vTok.nextToken();
      // Goes through hGetPrescription, so resolving a URN can load and initialise a prescription
      // that was not yet in memory.
      vPresc = (WPrescription)hGetPrescription(vCd);
      if (vPresc == null) throw HLogMgr.hNewException("L'urn '" + pUrn + "' pour accéder à un composant type est mal formée ou la prescription '"
        + vCd + "' est introuvable.");
      if (vTok.hasMoreTokens()) {
        // Le code du composant type principal
        vCd = vTok.nextToken();
        vComptType = null;
        // Chercher dans l'univers le composant type principal
        vComptType = (IHComposantType)vPresc.xGetComposantTypeMap().get(vCd);
        if (vComptType == null) throw HLogMgr.hNewException("L'urn '" + pUrn + "' pour accéder à un composant type est mal formée : le composant type '" + vCd + "' est introuvable.");
        // Chercher le composant type par ses composants types fils.
        while (vTok.hasMoreTokens()) {
          vCd = vTok.nextToken();
          vComptType = vComptType.hGetCompTypeChild(vCd);
          if (vComptType == null) throw HLogMgr.hNewException("L'urn '" + pUrn + "' pour accéder à un composant type est mal formée : le composant type '" + vCd + "' est introuvable.");
        }
        return vComptType;
      } else {
        throw HLogMgr.hNewException("L'urn '" + pUrn + "' pour accéder à un composant type semble mal formée.");
      }
    } else {
      throw HLogMgr.hNewException("L'urn '" + pUrn + "' pour accéder à un composant type semble mal formée.");
    }

  }
  
  /**
   * The limit for a component type depends on its prescription: 1024 when fc compilation is
   * persistent, otherwise 1000000. Any exception falls back to 1000000. Examples are info that is
   * not an XInfoCompType, or a prescription code absent from fPrescriptions, where vPresc is null.
   */
  public int hGetMaxSizeDonneeInMem(IHComposantType pCompType) {
    try {
      WPrescription vPresc = (WPrescription)fPrescriptions.get(((XInfoCompType)pCompType.wGetContenuMgrInfo()).fCodePresc);
      if (vPresc.wIsCompilFcPersistant()) {
        return 1*1024;
      } else {
        return 1000000;
      }
    } catch (Exception e) {
      return 1000000;
    }
  }
  
  /**
   * Same scheme for a component, keyed on co persistence instead: 512 when persistent, otherwise
   * 1000000. Any exception while finding the prescription also yields 1000000.
   */
  public int hGetMaxSizeDonneeInMem(IWComposant pComposant) {
    try {
      WPrescription vPresc = (WPrescription)fPrescriptions.get(((XInfoCompType)pComposant.hGetComposantType().wGetContenuMgrInfo()).fCodePresc);
      if (vPresc.wIsCompilCoPersistant()) {
        return 512;
      } else {
        return 1000000;
      }
    } catch (Exception e) {
      return 1000000;
    }
  }
  
  /**
   * Services get a fixed limit of 2048, whatever their prescription.
   */
  public int hGetMaxSizeDonneeInMem(IWService pService) {
    return 2*1024;
  }
  
  public boolean hIsComposantsSerializable(IWComposant pComposant) {
    return true;
  }
  
  public boolean hIsComposantsSerializable(IHComposantType pCompType) {
    return true;
  }

  /**
   * Returns the last path segment. "/fo/p1/doc.xml" gives "doc.xml", and "doc.xml" without a slash
   * is returned unchanged. When the only slash is at index 0, as in "/doc", the whole "/doc" is
   * returned. A trailing slash gives "".
   */
  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception {
    int vIdx = pUri.lastIndexOf('/');
    if (vIdx > 0) {
      return pUri.substring(vIdx + 1);
    } else {
      return pUri;
    }
  }
  /**
   * Unlike the two-argument form, this never compares declaration documents, so it returns
   * whatever instance is cached under the ID.
   */
  public final IWPrescription hGetPrescription(String pID) throws Exception {
    IWPrescription vResult = null;
    if ((pID != null) && (!pID.equals(""))) {
      // This lookup is done under the lock in xLoadPrescription, so concurrent callers all get the
      // same instance. A null or empty id returns null and loads nothing.
      vResult = xLoadPrescription(pID);
    }
    return vResult;
  }
  
  /**
   * A null or empty ID returns null. An ID that is already loaded with a different declaration
   * document throws instead of returning the cached instance. The call to xLoadPrescription
   * reacquires the same lock, which Java monitors allow.
   */
  public final synchronized IWPrescription hGetPrescription(String pID, IHSource pDocSourceDeclaration) throws Exception {
    // Under the lock, like xLoadPrescription: a prescription is put in the map before its wInit ends.
    WPrescription vResult = null;
    if ((pID != null) && (!pID.equals(""))) {
      vResult = (WPrescription)fPrescriptions.get(pID);
      if (vResult == null) {
        vResult = xLoadPrescription(pID, pDocSourceDeclaration);
      } else if (!vResult.wIsDocSourceDeclarationEqual(pDocSourceDeclaration)) {
        throw HLogMgr.hNewException("La prescription " + vResult + " existe déjà avec un document source de déclaration différent.");
      }
    }
    return vResult;
  }
  
  /**
   * The publication URL is the father's URL plus code plus "/". For example, father "Xco/c1/" and
   * code "a" give "Xco/c1/a/". The resource folders are taken from the father's XInfoComp. So the
   * father must already have been initialised by hInitComposantPrinc or hInitComposantAssoc, or
   * the cast and field reads fail.
   */
  public final void hInitComposantAssoc(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
    XInfoComp vInfo = new XInfoComp();
    pComposantAssoc.wSetContenuMgrInfo(vInfo);
    
    // L'URL de publication du composant
    StringBuffer vBuf = new StringBuffer(64);
    vBuf.append(pComposantAssoc.hGetComposantPere().wGetUrlPublication());
    vBuf.append(pComposantAssoc.hGetCode()).append("/");
    pComposantAssoc.wSetUrlPublication(vBuf.substring(0));

    // Les dossiers de ressources sont ceux du comp principal
    vInfo.fUrlPublicationReCo = ((XInfoComp)pComposantAssoc.hGetComposantPere().wGetContenuMgrInfo()).fUrlPublicationReCo;
    vInfo.fUrlSourceReCo = ((XInfoComp)pComposantAssoc.hGetComposantPere().wGetContenuMgrInfo()).fUrlSourceReCo;
  }
  public final void hInitComposantAssocEnd(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
  //.. rien
  }
  /**
   * pContextContenuMgr must be the WPrescription that owns the component; it is cast without a
   * check.
   */
  public final void hInitComposantPrinc(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    WPrescription vPresc = (WPrescription)pContextContenuMgr;
    XInfoComp vInfo = new XInfoComp();
    pComposantPrinc.wSetContenuMgrInfo(vInfo);
    
    // L'URL des ressources source du composant : le document source sans son extension
    vInfo.fUrlSourceReCo = pDocSource.hGetUri();
    int vPoint = vInfo.fUrlSourceReCo.lastIndexOf('.');
    if (vPoint > 0) vInfo.fUrlSourceReCo = vInfo.fUrlSourceReCo.substring(0,vPoint).concat("/");
    
    // L'URL de publication du composant
    StringBuffer vBuf = new StringBuffer(64);
    // With formation URI X and code "c1", the publication URL is "Xco/c1/". Appending "re/" to the
    // same buffer below puts the resource folder inside it, at "Xco/c1/re/".
    vBuf.append(vPresc.xGetUriFormation()).append("co/").append(pComposantPrinc.hGetCode()).append("/");
    pComposantPrinc.wSetUrlPublication(vBuf.substring(0));

    // Les ressources de publication du composant
    vBuf.append("re/");
    vInfo.fUrlPublicationReCo = vBuf.substring(0);
    // Doit-on copier les ressources de compilation dans les ressources de publication ?
    if (vPresc.wIsCopyReInPublication()) {
      // initialise les ressources de publications
      try{
        // The source resource folder is copied into the publication resource folder. A failure is
        // wrapped with a message and rethrown, so the component's initialisation fails.
        fUnivers.hGetEspacePublications().hFindSource(vInfo.fUrlPublicationReCo).hCopyFrom(fUnivers.hGetEspaceSources().hFindSource(vInfo.fUrlSourceReCo));
      } catch (Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la copie des ressources du composant principal " + pComposantPrinc + ".") ;
      }
    }
  }
  
  /**
   * The component is registered with its prescription only in this end phase, once the caller has
   * finished initialising it.
   */
  public final void hInitComposantPrincEnd(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    WPrescription vPresc = ((WPrescription)pContextContenuMgr);
    
    // Ajouter le composant comme composant de la prescription
    vPresc.wAddComposant(pComposantPrinc);
  }
  
  public final void hInitServicePrecsription(IWPrescription pPrecsription, IWService pService) throws Exception {
    // Example: formation URI X and service code "s1" give X + "/se/s1/".
    pService.wSetUrlPublication(((WPrescription)pPrecsription).xGetUriFormation() + "/se/" + pService.hGetCode() + "/");
  }
  
  /**
   * Services declared at universe level get a URL of the form "/se/code/", independent of any
   * prescription.
   */
  public final void hInitServiceUnivers(IWService pService) throws Exception {
    pService.wSetUrlPublication("/se/" + pService.hGetCode() + "/");
  }

	/**
	 * Instantiates the loader from the component class's loader class. The type class comes from
	 * the component class, or else from the loader's default. The new type's publication URL and
	 * URN are derived from the father, and it receives the father's content manager info. It is
	 * registered as a child before being handed to the loader. For example, father URN "p1/art"
	 * and code "img" give "p1/art/img", which hGetComposantTypeParUrn then resolves through
	 * hGetCompTypeChild.
	 */
	public IHComposantTypeLoader hNewCompTypeAssocLoader(IWClasseComposant pClassComp, String pCode, IHComposantType pCompTypePere) throws Exception {
    // Le loader du composant type associé
    IHComposantTypeLoader vLoader = (IHComposantTypeLoader)pClassComp.hGetLoaderClasse().newInstance();
    // instancier le composant type associé
    Class vClass = pClassComp.hGetCompTypeClasse();
    if (vClass == null) vClass = vLoader.xGetClassComposantType();
    // The class must extend HComposantType, or this cast throws ClassCastException.
    IHComposantType vCompType = (HComposantType)vClass.newInstance();
    vCompType.wInit(fUnivers, pClassComp, pCode);
    
    // mettre en cohérence le composant type instancié au niveau des urls de publication
    StringBuffer vBuf = new StringBuffer(128);
    vBuf.append(pCompTypePere.wGetUrlPublication());
    vBuf.append(pCode).append("/");
    vCompType.wSetUrlPublication(vBuf.substring(0));
    
    // mettre en cohérence le composant type instanié au niveau de l'urn
    vBuf.setLength(0);
    vBuf.append(pCompTypePere.hGetUrn()).append("/").append(pCode);
    vCompType.wSetUrn(vBuf.substring(0));
    
    // mettre en cohrenece le composant type instanié au niveau des infos du gestionnaire de contenu
    vCompType.wSetContenuMgrInfo(pCompTypePere.wGetContenuMgrInfo());
    
    // déclarer le composant type associé dans l'arbre des composant types du contexte
    pCompTypePere.wAddCompTypeChild(vCompType);
    
    // initialiser le composant type associé dans le loader
    vLoader.hSetCompType(vCompType);
    
    return vLoader;
  }

  /**
   * Steps run in order: delete the instance definitions, remove the prescription itself, then drop
   * it from the map. If an earlier step throws, the ID stays in fPrescriptions. The result tells
   * whether the ID was present in the map.
   */
  public final synchronized boolean hRemovePrescription(IWPrescription pPrescr) throws Exception{
    fUnivers.hGetInstancesMgr().hDeleteInstanceDefByPrescr(pPrescr.hGetID());
    ((WPrescription)pPrescr).wRemovePrescr();
    return fPrescriptions.remove(pPrescr.hGetID())!=null;
  }
  
  /**
   * Aliases are exactly 7 characters: "{re_" or "{ww_", a two-letter code, and "}". The re phase
   * inserts source URLs: un is the universe folder, fo and fc come from the component type info,
   * co from the component info. The ww phase inserts publication URLs prefixed by the servlet's
   * publication URL; wb inserts that URL itself. A "/" is added when the base lacks one, so
   * "{re_un}img/a.png" with folder "/re" gives "/re/img/a.png". Unknown codes are left in the
   * text.
   */
  public String hResolveUrl(String pUrl, Object pContext) throws Exception{
    String vResult = pUrl;

    // ---- Résoudre les références ----
    int vOffs = vResult.indexOf("{re_");
    // Requiring length >= offset + 7 keeps charAt(vOffs + 6) in range. An alias cut short at the
    // end of the string ends the loop.
    while ((vOffs >= 0) && (vResult.length() >= (vOffs + 7))){
      // Un code de 6 caractères est-il spécifié ?
      if (vResult.charAt(vOffs + 6) != '}') {
        vOffs += 4;
        vOffs = vResult.indexOf("{re_", vOffs);
        continue;
      }
      String vBase = null;
      // Le code du lien spécial est il trouvé ?
      if (vResult.charAt(vOffs + 4) == 'u' && vResult.charAt(vOffs + 5) == 'n') {
        vBase = fFolderSourceReUn.hGetUri();
      } else if (vResult.charAt(vOffs + 4) == 'f' && vResult.charAt(vOffs + 5) == 'o') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoCompType)((IWAgent)pContext).hGetComposant().hGetComposantType().wGetContenuMgrInfo()).fUrlSourceReFo;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo()).fUrlSourceReFo;
        } else if (pContext instanceof IHComposantType) {
          vBase = ((XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo()).fUrlSourceReFo;
        } else if (pContext instanceof WPrescription) {
          vBase = ((WPrescription)pContext).wGetUriSourceRE();
        } else {
          throw HLogMgr.hNewException("L'alias {re_fo} ne peut être utilisé dans le contexte : " + pContext);
        }
      } else if (vResult.charAt(vOffs + 4) == 'f' && vResult.charAt(vOffs + 5) == 'c') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoCompType)((IWAgent)pContext).hGetComposant().hGetComposantType().wGetContenuMgrInfo()).fUrlSourceReFc;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo()).fUrlSourceReFc;
        } else if (pContext instanceof IHComposantType) {
          vBase = ((XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo()).fUrlSourceReFc;
        } else {
          throw HLogMgr.hNewException("L'alias {re_fc} ne peut être utilisé dans le contexte : " + pContext);
        }
      } else if (vResult.charAt(vOffs + 4) == 'c' && vResult.charAt(vOffs + 5) == 'o') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoComp)((IWAgent)pContext).hGetComposant().wGetContenuMgrInfo()).fUrlSourceReCo;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoComp)((IWComposant)pContext).wGetContenuMgrInfo()).fUrlSourceReCo;
        } else {
          throw HLogMgr.hNewException("L'alias {re_co} ne peut être utilisé dans le contexte : " + pContext);
        }
      }
      
      // Lien non trouvé : on continue à chercher
      if (vBase == null) {
        // Unknown code: skip the whole 7 characters, so the alias stays verbatim in the result.
        vOffs = vOffs + 7;
        vOffs = vResult.indexOf("{re_", vOffs);
        continue;
      }
      
      // Lien trouvé
      // avec quoi le remplacer :
      StringBuffer vBuf = new StringBuffer(vResult.length() - 7 + vBase.length());
      if (vOffs > 0) vBuf.append(vResult.substring(0, vOffs));
      vBuf.append(vBase);
      if (!vBase.endsWith("/")) vBuf.append("/");
      if (vResult.length() > (vOffs + 7)) vBuf.append(vResult.substring(vOffs + 7));
      vResult = vBuf.toString();

      // Prochain offset
      vOffs = vOffs - 7 + vBase.length();
      vOffs = vResult.indexOf("{re_", vOffs);
    }
    
    // ---- Résoudre les URL ----
    vOffs = vResult.indexOf("{ww_");
    while ((vOffs >= 0) && (vResult.length() >= (vOffs + 7))){
      // Un code de 6 caractères est-il spécifié ?
      if (vResult.charAt(vOffs + 6) != '}') {
        vOffs += 4;
        vOffs = vResult.indexOf("{ww_", vOffs);
        continue;
      }
      
      String vBase = null;
      
      // Le code de l'adresse de publication de l'espace
      if (vResult.charAt(vOffs + 4) == 'w' && vResult.charAt(vOffs + 5) == 'b') {
        vBase = fUnivers.hGetContextExecHttpServlet().hGetUrlPublications();
      }
      
      // Le code du lien spécial est il trouvé ?
      if (vResult.charAt(vOffs + 4) == 'u' && vResult.charAt(vOffs + 5) == 'n') {
        // The universe resources are published under the same URI as in the source space (see
        // xCopyReUn), so the source URI plus the publication prefix points at the published copy.
        vBase = fFolderSourceReUn.hGetUri();
      } else if (vResult.charAt(vOffs + 4) == 'f' && vResult.charAt(vOffs + 5) == 'o') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoCompType)((IWAgent)pContext).hGetComposant().hGetComposantType().wGetContenuMgrInfo()).fUrlPublicationReFo;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo()).fUrlPublicationReFo;
        } else if (pContext instanceof IHComposantType) {
          vBase = ((XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo()).fUrlPublicationReFo;
        } else if (pContext instanceof WPrescription) {
          vBase = ((WPrescription)pContext).wGetUriPublicationRE();
        } else {
          throw HLogMgr.hNewException("L'alias {ww_fo} ne peut être utilisé dans le contexte : " + pContext);
        }
      } else if (vResult.charAt(vOffs + 4) == 'f' && vResult.charAt(vOffs + 5) == 'c') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoCompType)((IWAgent)pContext).hGetComposant().hGetComposantType().wGetContenuMgrInfo()).fUrlPublicationReFc;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo()).fUrlPublicationReFc;
        } else if (pContext instanceof IHComposantType) {
          vBase = ((XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo()).fUrlPublicationReFc;
        } else {
          throw HLogMgr.hNewException("L'alias {ww_fc} ne peut être utilisé dans le contexte : " + pContext);
        }
      } else if (vResult.charAt(vOffs + 4) == 'c' && vResult.charAt(vOffs + 5) == 'o') {
        if (pContext instanceof IWAgent) {
          vBase = ((XInfoComp)((IWAgent)pContext).hGetComposant().wGetContenuMgrInfo()).fUrlPublicationReCo;
        } else if (pContext instanceof IWComposant) {
          vBase = ((XInfoComp)((IWComposant)pContext).wGetContenuMgrInfo()).fUrlPublicationReCo;
        } else {
          throw HLogMgr.hNewException("L'alias {ww_co} ne peut être utilisé dans le contexte : " + pContext);
        }
      }
      
      // Lien non trouvé : on continue à chercher
      if (vBase == null) {
        vOffs = vOffs + 7;
        vOffs = vResult.indexOf("{ww_", vOffs);
        continue;
      }
      
      //Lien trouvé :
      // avec quoi le remplacer et remplacer :
      String vUrlEspace = (vResult.charAt(vOffs + 4) == 'w' && vResult.charAt(vOffs + 5) == 'b') ? "" : fUnivers.hGetContextExecHttpServlet().hGetUrlPublications();
      StringBuffer vBuf = new StringBuffer(vUrlEspace.length() + vResult.length() - 7 + vBase.length());
      if (vOffs > 0) vBuf.append(vResult.substring(0, vOffs));
      vBuf.append(vUrlEspace);
      vBuf.append(vBase);
      if (!vBase.endsWith("/")) vBuf.append("/");
      if (vResult.length() > (vOffs + 7)) vBuf.append(vResult.substring(vOffs + 7));
      vResult = vBuf.toString();

      // Prochain offset
      vOffs = vOffs - 7 + vBase.length();
      vOffs = vResult.indexOf("{ww_", vOffs);
    }
    return vResult;
  }
  
  /**
   * Sets XSLT parameters to absolute publication URLs by concatenating the publication URL with
   * each relative URL. Only ww_un gets a "/" appended here. Agent and component contexts set
   * ww_fo, ww_fc and ww_co. A component type sets ww_fo and ww_fc, and a prescription sets only
   * ww_fo. Without a servlet context, nothing is set.
   */
  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception {
    
    String vUrlEspace = null;
    if (fUnivers.hGetContextExecHttpServlet() != null) {
      vUrlEspace = fUnivers.hGetContextExecHttpServlet().hGetUrlPublications();
    } else {
      return;
    }
    if (fFolderSourceReUn != null) {
      String vUri = fFolderSourceReUn.hGetUri();
      pTransformer.setParameter("ww_un", new StringBuffer(vUrlEspace.length() + vUri.length() + 1).append(vUrlEspace).append(vUri).append('/').toString());
    }
    
    IWComposant vComp;
    if (pContext instanceof IWAgent) {
      vComp = ((IWAgent)pContext).hGetComposant();
      XInfoCompType vInfoCompType = (XInfoCompType)vComp.hGetComposantType().wGetContenuMgrInfo();
      pTransformer.setParameter("ww_fo", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFo)); 
      pTransformer.setParameter("ww_fc", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFc)); 
      pTransformer.setParameter("ww_co", vUrlEspace.concat(((XInfoComp)vComp.wGetContenuMgrInfo()).fUrlPublicationReCo)); 
    } else if (pContext instanceof IWComposant) {
      vComp = (IWComposant)pContext;
      XInfoCompType vInfoCompType = (XInfoCompType)vComp.hGetComposantType().wGetContenuMgrInfo();
      pTransformer.setParameter("ww_fo", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFo)); 
      pTransformer.setParameter("ww_fc", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFc)); 
      pTransformer.setParameter("ww_co", vUrlEspace.concat(((XInfoComp)vComp.wGetContenuMgrInfo()).fUrlPublicationReCo)); 
    } else if (pContext instanceof IHComposantType) {
      XInfoCompType vInfoCompType = (XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo();
      pTransformer.setParameter("ww_fo", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFo)); 
      pTransformer.setParameter("ww_fc", vUrlEspace.concat(vInfoCompType.fUrlPublicationReFc));
    } else if (pContext instanceof WPrescription) {
      pTransformer.setParameter("ww_fo", vUrlEspace.concat(((WPrescription)pContext).wGetUriPublicationRE()));
    }
    
  }
  
  /**
   * Unlike hRemovePrescription, the prescription stays in fPrescriptions after wUnloadPrescr. A
   * failure to purge instances is published but does not stop the unload. The result tells whether
   * the ID was loaded.
   */
  public final synchronized boolean hUnloadPrescription(IWPrescription pPrescr) throws Exception{
    try {
      fUnivers.hGetInstancesMgr().hPurgeInstanceByPrescr(pPrescr.hGetID());
    } catch (Exception e) {
      HLogMgr.hPublishException(e); // ce n'est pas bloquant d'échouer sur l'unload de la prescription
    }
    WPrescription vPresc = (WPrescription)fPrescriptions.get(pPrescr.hGetID());
    if (vPresc != null) vPresc.wUnloadPrescr();
    return (vPresc!=null);
  }
  
  /**
   * Lists prescription names under fUriListePrescriptions in the component space and loads each
   * one. Any failing load throws and aborts the whole list, unlike
   * wGetListePrescriptionsFromSource. Collections.sort relies on the prescriptions' natural
   * ordering.
   */
  public final List wGetListePrescriptions() throws Exception{
    // Retrouver les prescriptions
    ArrayList vTmpFils = new ArrayList();
    List vFils = fUnivers.hGetEspaceComposants().hFindElemByPath(fUriListePrescriptions).hGetNameChilds(2,null);
    int i, vLen=vFils.size();
    String vID;
    for (i=0; i<vLen; i++) {
      vID = (String)vFils.get(i);
      vTmpFils.add(hGetPrescription(vID));
    }
    Collections.sort(vTmpFils);
    return vTmpFils;
  }
  
  /**
   * Lists from the source space. Prescriptions that fail to load are published and skipped. The
   * only filter understood is "service=code", which keeps prescriptions declaring that service.
   * Any other non-null filter keeps all of them. A missing folder, where the child list is null,
   * throws.
   */
  public final List wGetListePrescriptionsFromSource(String pFiltre) throws Exception{
    // Retrouver les prescriptions
    ArrayList vTmpFils = new ArrayList();
    // Analyser le filtre et le traduire en un filtre un peu moins souple
    String vServiceFiltre = null;
    if (pFiltre != null) {
      // "service=" is 8 characters, so "service=abc" gives the filter "abc".
      if (pFiltre.startsWith("service=")) vServiceFiltre = pFiltre.substring(8);
    }
    
    int i, vLen;
    String vID;
    List vFils = fUnivers.hGetEspaceSources().hFindElemByPath(fUriListePrescriptions).hGetNameChilds(2,null);
    if (vFils != null) {
      for (i=0, vLen=vFils.size(); i<vLen; i++) {
        vID = (String)vFils.get(i);
        
        IWPrescription vTmpPresc = null;
        try{
          vTmpPresc = hGetPrescription(vID);
        } catch (Exception e) {
          HLogMgr.hPublishException(e);// ignorer la préscription avec une erreur
        }
        if (vTmpPresc != null) {
          // Valider le filtre
          if (vServiceFiltre == null) {
            vTmpFils.add(vTmpPresc);
          } else {
            if (vTmpPresc.hGetService(vServiceFiltre) != null) vTmpFils.add(vTmpPresc);
          }
        }
      }
      Collections.sort(vTmpFils);
      return vTmpFils;
    } else {
      throw HLogMgr.hNewException("Le dossier des prescriptions '"+fUriListePrescriptions+"' dans l'espace source n'existe pas.");
    }
  }
  
  /**
   * Must run before any other call, since nearly every method dereferences fUnivers, and the list
   * methods need fUriListePrescriptions.
   */
  public final void wInitBegin(IWUnivers pUnivers) throws Exception{
    fUnivers = pUnivers;
    // construire les url
    fUriListePrescriptions = "/fo/";
  }
  
  /**
   * Runs after wInitBegin, because xInitReUn reads the universe's source, universe and publication
   * spaces through fUnivers.
   */
  public void wInitEnd(IWUnivers pUnivers) throws Exception
  {
    // les dossier de resource (compilé et publié)
    xInitReUn();
  }
  
  public final boolean wIsCompTypeShared() {
    return fIsCompTypeShared;
  }
  
  /**
   * Purges the prescription's instances, then resets it. The prescription stays in fPrescriptions
   * under the same ID. The method always returns true when nothing throws.
   */
  public final synchronized boolean wMajPrescrForm(IWPrescription pPrescr) throws Exception{
    fUnivers.hGetInstancesMgr().hPurgeInstanceByPrescr(pPrescr.hGetID());
    ((WPrescription)pPrescr).wResetPrescr();
    return true;
  }
  
  /**
   * Unlike wUnloadUnivers, this also empties the shared component type cache and holds the lock.
   * Afterwards fPrescriptions is null, so methods that use the map can no longer be called.
   */
  public final synchronized void wRemoveUnivers() throws Exception{
    // Supprimer tous les composants types en mémoire partagée
    fSharedJeuCompTypes.clear();
    // Vidage de la liste des préscriptions chargées;
    fPrescriptions = null;
  }
  
  /**
   * Turning sharing off empties the cache. Otherwise, turning it back on would hand out maps
   * stored before sharing was disabled.
   */
  public synchronized void wSetSharingCompType(boolean pIsCompTypeShared) {
    if (!pIsCompTypeShared) {
      // supprimer tous les composants types en mémoire partagée
      fSharedJeuCompTypes.clear();
    }
    fIsCompTypeShared = pIsCompTypeShared;
  }
  
  /**
   * Drops the prescription map without taking the lock. The shared component type cache is kept.
   */
  public final void wUnloadUnivers() throws Exception{
    // Vidage de la liste des préscriptions chargées;
    fPrescriptions = null;
  }
  
  // *******************************************************************************
  // Accès interne
  // *******************************************************************************
  
  protected void xInitReUn() throws Exception{
    // pointeur les ressources
    if (fFolderSourceReUn == null) {
      // The "/re/" folder is resolved only once; a folder already set is kept.
      fFolderSourceReUn = fUnivers.hGetEspaceSources().hFindSource("/re/");
    }
    
    // rechercher une ancienne copie des ressources de l'univers
    try {
      IHSource vFolderReUn = null;
      // The folder object saved by the last xCopyReUn is reused only if its URI matches the
      // current one. Any failure while reading it is published, and the freshly resolved folder is
      // kept.
      InputStream vInput = fUnivers.hGetEspaceUnivers().hFindElemByPath(URI_RESSOURCES).hGetInputStream();
      if (vInput != null) {
        try {
          ObjectInputStream vObjInput = new ObjectInputStream(vInput);
          vFolderReUn = (IHSource)vObjInput.readObject();
        } finally {
          vInput.close();
        }
      }
      if ((vFolderReUn!=null) && (vFolderReUn.hGetUri().equals(fFolderSourceReUn.hGetUri()))) this.fFolderSourceReUn = vFolderReUn;
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec à la récupération du dossier de ressources de l'univers.");
    }
    
    // Copier les ressources
    xCopyReUn();
    
  }

  /**
   * Returns true only when a copy was made. A null resource folder returns false and does nothing.
   * Folders whose hIsUpdated() is 0 or more are copied to the publication space at the same URI,
   * marked used, then serialized to URI_RESSOURCES. Errors are wrapped and rethrown; hCheckUpdate
   * records them, while xInitReUn lets them propagate.
   */
  protected final boolean xCopyReUn() throws Exception {
    boolean vResult = false;
    if (fFolderSourceReUn != null) {
      try{
        // Tester si une mise à jour est nécessaire
        if (fFolderSourceReUn.hIsUpdated()>=0) { 
          // Copie des ressources dans l'espace de publication
          fUnivers.hGetEspacePublications().hFindSource(fFolderSourceReUn.hGetUri()).hCopyFrom(fFolderSourceReUn);
          // Marking the folder used before serializing it means the saved object carries the state
          // left by this copy.
          fFolderSourceReUn.hSetUsed();
          vResult = true;
          // Sauvegarder les ressources dans la version copiée
          ObjectOutputStream vOutput = new ObjectOutputStream(fUnivers.hGetEspaceUnivers().hFindElemByPath(URI_RESSOURCES).hGetOutputStream());
          // The finally block closes the output stream even when writeObject fails.
          try {
            vOutput.writeObject(fFolderSourceReUn);
          } finally {
            vOutput.close();
          }
        }
      } catch (Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la copie des ressources de l'univers de l'epace source vers l'espace de publication.");
      }      
    } // si le dossier de resource est null on ne traite pas les ressources
    return vResult;
  }
  
  /**
   * Returns null when sharing is off, when no entry exists, or when the weak referent was
   * collected. In the last case the stale entry is removed. Callers must treat null as "not
   * cached".
   */
  protected final synchronized Map xGetSharedJeuCompType(IHSource pFolderSource) {
    Map vResult = null;
    if (fIsCompTypeShared) {
      Reference vRef = (Reference)fSharedJeuCompTypes.get(pFolderSource.hGetUri());
      if (vRef != null) {
        vResult = (Map)vRef.get();
        if (vResult == null) {
          fSharedJeuCompTypes.remove(pFolderSource.hGetUri());
        }
      }
    }
    return vResult;
  }

  /**
   * The instance goes into the map before wInit, under a reentrant lock. A call made from the same
   * thread during wInit gets this instance instead of creating a second one, while other threads
   * wait. On failure the entry is removed, so a later call can retry the load.
   */
  protected final synchronized WPrescription xLoadPrescription(String pID) throws Exception {
    WPrescription vResult = null;
    vResult = (WPrescription)fPrescriptions.get(pID);
    if (vResult == null) {
      vResult = new WPrescription(fUnivers, pID);
      fPrescriptions.put(pID, vResult);
      try{
        vResult.wInit();// l'initialisation de la prescription peut générer une exception non récupérable on doit alors enlever la préscription de la liste des préscription
      } catch (Exception e) {
        fPrescriptions.remove(pID);
        throw e;// passe l'exception à la suite
      }

    }
    return vResult;
  }
  
  /**
   * Same load-then-init-under-lock scheme, passing the declaration document to the new
   * prescription. The method is not final, so subclasses may override it.
   */
  protected synchronized WPrescription xLoadPrescription(String pID, IHSource pDocSourceDeclaration) throws Exception {
    WPrescription vResult = null;
    vResult = (WPrescription)fPrescriptions.get(pID);
    if (vResult == null) {
      vResult = new WPrescription(fUnivers, pID, pDocSourceDeclaration);
      fPrescriptions.put(pID, vResult);
      try {
        vResult.wInit(); // l'initialisation de la prescription peut générer une exception non récupérable on doit alors enlever la préscription de la liste des préscription
      } catch (Exception e) {
        fPrescriptions.remove(pID);
        throw e;// passe l'exception à la suite
      }
    }
    return vResult;
  }
  
  protected synchronized void xPutSharedJeuCompType(IHSource pFolderSource, Map pCompTypeList) throws Exception {
    // Only a weak reference is stored, so the map stays cached only while something else holds it
    // strongly. A later put for the same folder URI replaces the entry.
    if (fIsCompTypeShared) fSharedJeuCompTypes.put(pFolderSource.hGetUri(), new WeakReference(pCompTypeList));
  }
  
}
