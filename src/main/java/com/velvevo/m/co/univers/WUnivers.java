/*
 * Holds one universe's registries: services by code, contextual providers by url anchor, source
 * spaces by code, legacy IWService services, and component classes by urn and by code. Setup fills
 * them through the w* and hSet* methods between xInitBegin, which creates the ExtPoints, and
 * xInitEnd, which links and then starts the services and finishes the content and instances
 * managers. Permission checks read the thread's current user and let super admins through before
 * asking the ExtPoints. The legacy hGetEspaceXxx accessors adapt a space to IHSource, and wUnload
 * empties the registries.
 */
package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IAgtTypeDef;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.service.IService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Univers chargé par un WUniversHandle depuis sa déclaration (XParamUniversSaxHandler) : services,
 * espaces, gestionnaire d'utilisateurs, points d'extension et, pour l'ancienne génération, services
 * IWService, contenu, instances et classes de composants.
 */
public class WUnivers implements IWUnivers {

  /** Codes des espaces vus par les anciens accès hGetEspaceXxx(). */
  public static final String ESPACE_SOURCES = "Sources";

  public static final String ESPACE_PUBLICATIONS = "Publications";

  public static final String ESPACE_FORMATIONS = "Formations";

  public static final String ESPACE_UNIVERS = "Univers";

  public static final String ESPACE_COMPOSANTS = "Composants";

  /** Code du service d'accueil de l'univers. */
  public static final String SERVICE_ACCUEIL = "accueil";

  /**
   * Fixed at construction; returned by both getUniverseCode and hGetCode, and used as the title
   * when none is set.
   */
  protected final String fCode;

  protected String fIntitule = null;

  protected Map<String, ISrcSystem> fEspaces = new HashMap<String, ISrcSystem>();

  /**
   * Keyed by getSvcCode(), so a second service with the same code replaces the first.
   */
  protected Map<String, IService> fServices = new HashMap<String, IService>();

  /**
   * Keyed by hGetCode(); the entry under SERVICE_ACCUEIL is the welcome service.
   */
  protected Map<String, IWService> fWServices = new HashMap<String, IWService>();

  protected Map<String, IContextualServiceProvider> fContextualProviders = new HashMap<String, IContextualServiceProvider>();

  protected IUserMgr fUserMgr = null;

  /**
   * Legacy manager; when it is null, hGetUserMgr falls back on fUserMgr if that also implements
   * IWUserMgr.
   */
  protected IWUserMgr fWUserMgr = null;

  /**
   * Null until xInitBegin runs; both permission methods call into it.
   */
  protected ExtPoints fExtPoints = null;

  protected IWContenuMgr fContenuMgr = null;

  protected IWInstancesMgr fInstancesMgr = null;

  /**
   * Holds a single context, so each wAddContextExec call replaces the previous one.
   */
  protected HContextExecHttpServlet fContextExecHttpServlet = null;

  /** Classes de composants par urn ("/code", "/codehebergeur/code"...). */
  protected Map<String, IAgtTypeDef> fClassesComposants = new HashMap<String, IAgtTypeDef>();

  /** Classes de composants principales (sp / ul) par code. */
  protected Map<String, IAgtTypeDef> fClassesComposantsPrinc = new HashMap<String, IAgtTypeDef>();

  public WUnivers(String pCode) {
    fCode = pCode;
  }

  // ##### Génération courante

  public String getUniverseCode() {
    return fCode;
  }

  public IService getService(String pCode) {
    return fServices.get(pCode);
  }

  public IContextualServiceProvider getContextualServiceProvider(String pAnchor) {
    return fContextualProviders.get(pAnchor);
  }

  public void wAddContextualServiceProvider(String pAnchor, IContextualServiceProvider pProvider) {
    fContextualProviders.put(pAnchor, pProvider);
  }

  public void wAddService(IService pService) {
    fServices.put(pService.getSvcCode(), pService);
  }

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  public void wSetUserMgr(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  public IUser getUser(String pAccount) throws Exception {
    // With no manager this returns null, whereas hGetUser throws.
    return fUserMgr != null ? fUserMgr.getUser(pAccount) : null;
  }

  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  public void checkPermission(IPermission pPerm) {
    IUser vUser = ThreadUser.getUser();
    // With no current user, the roles passed on are whatever RolesSet.initUserRoles builds from
    // null.
    if (vUser != null && vUser.isSuperAdmin()) return; // Les superAdmin n'ont pas de limite
    fExtPoints.checkPermission(pPerm, RolesSet.initUserRoles(vUser));
  }

  public Boolean hasPermission(IPermission pPerm) {
    IUser vUser = ThreadUser.getUser();
    // Super admins get TRUE without any rule lookup; otherwise a null from ExtPoints means no rule
    // decides.
    if (vUser != null && vUser.isSuperAdmin()) return Boolean.TRUE;
    return fExtPoints.hasPermission(pPerm, RolesSet.initUserRoles(vUser));
  }

  // ##### Espaces

  /**
   * Le noeud de départ de l'espace de ce code, null si l'espace n'est pas déclaré.
   */
  public ISrcNode hGetEspace(String pCode) {
    ISrcSystem vEspace = fEspaces.get(pCode);
    // An unknown code gives null; a failing getStartSrcNode is rethrown unchecked, naming both the
    // space and the universe.
    if (vEspace == null) return null;
    try {
      return vEspace.getStartSrcNode();
    } catch (Exception e) {
      throw new RuntimeException("Echec à l'accès à l'espace '" + pCode + "' de l'univers '" + fCode + "'.", e);
    }
  }

  public void hSetEspace(String pCode, ISrcSystem pEspace) {
    fEspaces.put(pCode, pEspace);
  }

  public IHSource hGetEspaceSources() {
    return xGetEspaceServer(ESPACE_SOURCES);
  }

  public IHSource hGetEspacePublications() {
    return xGetEspaceServer(ESPACE_PUBLICATIONS);
  }

  public IHSource hGetEspaceFormations() {
    return xGetEspaceServer(ESPACE_FORMATIONS);
  }

  public IHSource hGetEspaceUnivers() {
    return xGetEspaceServer(ESPACE_UNIVERS);
  }

  public IHSource hGetEspaceComposants() {
    return xGetEspaceServer(ESPACE_COMPOSANTS);
  }

  /**
   * Un espace lu par l'ancienne génération doit être aussi un source IHSource.
   */
  protected IHSource xGetEspaceServer(String pCode) {
    Object vEspace = hGetEspace(pCode);
    // Null passes through as null, and a start node that is already an IHSource is returned
    // unchanged.
    if (vEspace == null || vEspace instanceof IHSource) return (IHSource) vEspace;
    // Un espace sur un dossier du système de fichiers est lu par l'ancienne génération en HSourceFs.
    String vPath = SrcFeatureAlternateUrl.getFilePath((ISrcNode) vEspace);
    // A node that maps to a file path is wrapped in HSourceFs, and its folders are created first,
    // so the legacy reader finds an existing directory.
    if (vPath != null) {
      new java.io.File(vPath).mkdirs();
      return new HSourceFs(null, vPath);
    }
    // A space with neither an IHSource node nor a file path cannot be read by the legacy code.
    throw new ClassCastException("L'espace '" + pCode + "' de l'univers '" + fCode + "' n'est pas un source IHSource : " + vEspace);
  }

  // ##### Ancienne génération

  public String hGetCode() {
    return fCode;
  }

  public String hGetIntitule() {
    // With no title set, a universe with code "demo" returns "demo".
    return fIntitule != null ? fIntitule : fCode;
  }

  public void hSetIntitule(String pIntitule) {
    fIntitule = pIntitule;
  }

  public IWService hGetService(String pCode) {
    return fWServices.get(pCode);
  }

  public IWService hGetServiceAccueil() {
    return fWServices.get(SERVICE_ACCUEIL);
  }

  public void wAddService(IWService pService) {
    fWServices.put(pService.hGetCode(), pService);
  }

  public IWContenuMgr hGetContenuMgr() {
    return fContenuMgr;
  }

  public void wSetContenuMgr(IWContenuMgr pContenuMgr) {
    fContenuMgr = pContenuMgr;
    // Le gestionnaire est rattaché à l'univers dès son installation (wInitEnd à la fin du chargement).
    try {
      // The manager learns its universe as soon as it is installed; its wInitEnd comes later, from
      // xInitEnd.
      if (pContenuMgr != null) pContenuMgr.wInitBegin(this);
    } catch (Exception e) {
      throw new RuntimeException("Echec à l'initialisation du gestionnaire de contenu de l'univers '" + fCode + "'.", e);
    }
  }

  public IWInstancesMgr hGetInstancesMgr() {
    return fInstancesMgr;
  }

  public void wSetInstancesMgr(IWInstancesMgr pInstancesMgr) {
    fInstancesMgr = pInstancesMgr;
    try {
      // Same two-step setup as the content manager: wInitBegin here, wInitEnd in xInitEnd.
      if (pInstancesMgr != null) pInstancesMgr.wInitBegin(this);
    } catch (Exception e) {
      throw new RuntimeException("Echec à l'initialisation du gestionnaire d'instances de l'univers '" + fCode + "'.", e);
    }
  }

  /**
   * Le gestionnaire d'utilisateurs de l'ancienne génération ; à défaut, celui de la génération
   * courante s'il sert aussi les IWUser.
   */
  public IWUserMgr hGetUserMgr() {
    if (fWUserMgr == null && fUserMgr instanceof IWUserMgr) return (IWUserMgr) fUserMgr;
    return fWUserMgr;
  }

  public void wSetUserMgr(IWUserMgr pUserMgr) {
    fWUserMgr = pUserMgr;
  }

  public IWUser hGetUser(String pAccount) throws Exception {
    IWUserMgr vMgr = hGetUserMgr();
    // Unlike getUser, a missing manager is an error here, not a null result.
    if (vMgr == null) throw LogMgr.newException("Aucun gestionnaire d'utilisateurs n'est déclaré dans l'univers '" + fCode + "'.");
    return vMgr.hGetUser(pAccount);
  }

  public HContextExecHttpServlet hGetContextExecHttpServlet() {
    return fContextExecHttpServlet;
  }

  public void wAddContextExec(HContextExecHttpServlet pContext) {
    fContextExecHttpServlet = pContext;
  }

  // ##### Classes de composants

  public void wAddClasseComposant(IAgtTypeDef pClasse) {
    fClassesComposants.put(pClasse.hGetUrn(), pClasse);
  }

  public void wAddClasseComposantPrincipal(IAgtTypeDef pClasse) {
    // A main class is registered both by code and by urn, so hGetClasseComposantByUrn finds it as
    // well.
    fClassesComposantsPrinc.put(pClasse.hGetCode(), pClasse);
    fClassesComposants.put(pClasse.hGetUrn(), pClasse);
  }

  public IAgtTypeDef hGetClasseComposantByUrn(String pUrn) {
    return fClassesComposants.get(pUrn);
  }

  public IWClasseComposant hGetClasseComposantPrincByCode(String pCode) {
    return fClassesComposantsPrinc.get(pCode);
  }

  // ##### Cycle de vie (WUniversHandle)

  void xInitBegin() throws Exception {
    // Creates the extension points before the declaration is read, so permission checks and
    // extension registrations have a target.
    fExtPoints = new ExtPoints(true);
  }

  /**
   * Une fois la déclaration lue, les services se lient entre eux puis démarrent.
   */
  void xInitEnd() throws Exception {
    // Every service links to the others before any of them starts, so a starting service can rely
    // on its linked services.
    for (IService vService : fServices.values()) {
      vService.initAndLinkServices();
    }
    for (IService vService : fServices.values()) {
      vService.startService();
    }
    // The managers finish initialising only after all services have started.
    if (fContenuMgr != null) fContenuMgr.wInitEnd(this);
    if (fInstancesMgr != null) fInstancesMgr.wInitEnd(this);
  }

  /**
   * Retire et décharge les services, puis oublie tout ce que l'univers portait.
   */
  void wUnload() throws Exception {
    Iterator<IWService> vIt = fWServices.values().iterator();
    while (vIt.hasNext()) {
      // A failing removal is logged and does not stop the other services from being removed.
      try {
        vIt.next().wRemoveService();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fWServices.clear();
    for (IService vService : fServices.values()) {
      try {
        // Each unload failure is logged on its own, so the remaining services are still unloaded.
        vService.unloadService();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fServices.clear();
    // The managers are told after the services are gone, but they stay attached and can still be
    // reached through hGetContenuMgr and hGetInstancesMgr.
    if (fContenuMgr != null) fContenuMgr.wUnloadUnivers();
    if (fInstancesMgr != null) fInstancesMgr.wUnloadUnivers();
    fContextualProviders.clear();
    fEspaces.clear();
  }

  @Override
  public String toString() {
    // For code "demo" this gives <univers code="demo"/>.
    return "<univers code=\"" + fCode + "\"/>";
  }
}
