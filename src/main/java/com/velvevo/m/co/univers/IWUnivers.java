package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IAgtTypeDef;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.service.IService;

/**
 * Univers : le point d'entrée d'une application, qui porte ses services, ses espaces de sources,
 * ses utilisateurs et ses points d'extension. Les méthodes h/w sont celles des dialogues et agents de
 * l'ancienne génération (services IWService, contenu, instances).
 */
public interface IWUnivers extends IServiceProvider {

  // ##### Génération courante

  public String getUniverseCode();

  /**
   * Current-generation services only. Old-generation IWService instances live in a separate
   * registry (hGetService), so one code may name a different service in each.
   */
  public IService getService(String pCode);

  /**
   * Fournisseur des services d'un contexte pour l'ancre d'url pAnchor, null si l'ancre est inconnue.
   */
  public IContextualServiceProvider getContextualServiceProvider(String pAnchor);

  public void wAddContextualServiceProvider(String pAnchor, IContextualServiceProvider pProvider);

  public void wAddService(IService pService);

  public IUserMgr getUserMgr();

  /**
   * The two wSetUserMgr overloads set separate managers. hGetUserMgr falls back to this one only
   * if it also serves IWUser.
   */
  public void wSetUserMgr(IUserMgr pUserMgr);

  /**
   * L'utilisateur de ce compte, null s'il n'existe pas.
   */
  public IUser getUser(String pAccount) throws Exception;

  public ExtPoints getExtPoints();

  /**
   * Lève une exception si l'utilisateur courant n'a pas la permission au niveau de l'univers.
   */
  public void checkPermission(IPermission pPerm);

  /**
   * La permission de l'utilisateur courant au niveau de l'univers : null si aucune règle ne la fixe.
   */
  public Boolean hasPermission(IPermission pPerm);

  // ##### Espaces de sources

  /**
   * Le noeud de départ de l'espace de ce code, null s'il n'est pas déclaré.
   */
  public ISrcNode hGetEspace(String pCode);

  public void hSetEspace(String pCode, ISrcSystem pEspace);

  public IHSource hGetEspaceSources();

  public IHSource hGetEspacePublications();

  public IHSource hGetEspaceFormations();

  public IHSource hGetEspaceUnivers();

  public IHSource hGetEspaceComposants();

  // ##### Ancienne génération

  public String hGetCode();

  public String hGetIntitule();

  public void hSetIntitule(String pIntitule);

  public IWService hGetService(String pCode);

  public IWService hGetServiceAccueil();

  public void wAddService(IWService pService);

  public IWContenuMgr hGetContenuMgr();

  public void wSetContenuMgr(IWContenuMgr pContenuMgr);

  public IWInstancesMgr hGetInstancesMgr();

  public void wSetInstancesMgr(IWInstancesMgr pInstancesMgr);

  public IWUserMgr hGetUserMgr();

  public void wSetUserMgr(IWUserMgr pUserMgr);

  /**
   * In WUnivers this throws when no manager can serve IWUser, whereas getUser returns null when no
   * manager is set.
   */
  public IWUser hGetUser(String pAccount) throws Exception;

  /**
   * Le contexte d'exécution http-servlet (servlets EServletService / EServletAgent), null s'il n'est
   * pas déclaré.
   */
  public HContextExecHttpServlet hGetContextExecHttpServlet();

  /**
   * A later call replaces the earlier context.
   */
  public void wAddContextExec(HContextExecHttpServlet pContext);

  // ##### Classes de composants (types d'agents)

  public void wAddClasseComposant(IAgtTypeDef pClasse);

  /**
   * A principal class is also reachable by urn through hGetClasseComposantByUrn.
   */
  public void wAddClasseComposantPrincipal(IAgtTypeDef pClasse);

  public IAgtTypeDef hGetClasseComposantByUrn(String pUrn);

  public IWClasseComposant hGetClasseComposantPrincByCode(String pCode);
}
