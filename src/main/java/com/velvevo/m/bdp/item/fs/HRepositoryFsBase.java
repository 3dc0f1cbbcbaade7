package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IContextualServiceProvider;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspWatcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base des dépôts de workspaces stockés dans des fichiers : l'univers, le fournisseur des définitions de
 * workspaces, les dossiers des caches de transformation et des données privées, l'accès aux contenus des items et
 * les chargeurs des services de workspace. Sous l'ancre de ses services (fAnchorServices), il fournit les services de chaque
 * workspace, le code du workspace étant l'id de contexte de l'url.
 */
public abstract class HRepositoryFsBase implements IRepository, IContextualServiceProvider {

  /**
   * Registered once for the class, so every repository instance shares the same trace point.
   */
  public static TracePoint sTrace = TraceMgr.register(HRepositoryFsBase.class.getName(), "Trace le chargement et le déchargement des workspaces fs.");

  protected IWUnivers fUniverse;

  protected IWspProvider fWspProvider = null;

  /** Dossier des caches de transformation (un sous-dossier par workspace). */
  protected File fTransfCache = null;

  /** Dossier des données privées (un sous-dossier par workspace). */
  protected File fPrivateData = null;

  /** En mode serveur, plusieurs clients travaillent sur les mêmes workspaces. */
  protected boolean fServerMode = false;

  /** Ancre des services de workspace (préfixe de leurs urls). */
  protected String fAnchorServices = null;

  /**
   * One content access for the whole repository; each HWorkspaceFs returns this same instance from
   * hGetContentAccess.
   */
  protected HContentAccessFs fContentAccess = new HContentAccessFs(this);

  /**
   * Les chargeurs des services de workspace : type de service -> nom de la classe du chargeur.
   */
  protected Map<String, String> fWspServiceLoaders = new HashMap<>();

  public HRepositoryFsBase(IWUnivers pUniverse) {
    fUniverse = pUniverse;
  }

  public IWUnivers getUniverse() {
    return fUniverse;
  }

  /**
   * Returns the live map, not a copy. Entries added here are seen by every later services parse,
   * since xUpdateWspModel passes this map to SvcsContentHandler.
   */
  public Map<String, String> getWspServiceLoaders() {
    return fWspServiceLoaders;
  }

  public void setAnchorServices(String pAnchorServices) {
    fAnchorServices = pAnchorServices;
  }

  /** Le workspace pContextId (chargé si nécessaire), null s'il n'existe pas. */
  @Override
  public IServiceProvider getServiceProvider(String pContextId) throws Exception {
    // Passing true loads the workspace when it is not already in memory.
    return getWsp(pContextId, true);
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public boolean isServerMode() {
    return fServerMode;
  }

  /**
   * Le srcId est cherché dans l'atelier que le provider en donne propriétaire, sinon dans chacun des ateliers (chargés
   * si nécessaire).
   */
  @Override
  public IWspSrc getWspSrcBySrcId(String pSrcId) throws Exception {
    // When the provider names an owner, only that workspace is searched. A miss there returns null
    // without trying the others.
    String vWspCode = fWspProvider.getWspCodeOwnerFromSrcId(pSrcId);
    if (vWspCode != null) return xFindWspSrcBySrcId(getWsp(vWspCode, true), pSrcId);
    // Fallback when no owner is known: every defined workspace is loaded if needed and searched in
    // turn. The first match wins.
    for (IWspDefinition vWspDef : fWspProvider) {
      IWspSrc vResult = xFindWspSrcBySrcId(getWsp(vWspDef.getWspCode(), true), pSrcId);
      if (vResult != null) return vResult;
    }
    return null;
  }

  protected IWspSrc xFindWspSrcBySrcId(IHWorkspace pWsp, String pSrcId) throws Exception {
    // A workspace that could not be obtained yields null rather than an error.
    if (pWsp == null) return null;
    ISrcNode vNode = SrcFeatureIds.findNodeById(pWsp.hGetFolderSource(), pSrcId);
    // Content status -1 marks a removed node, which is treated like a missing one.
    if (vNode == null || vNode.getContentStatus() == -1) return null;
    return pWsp.findNodeByUri(vNode.getSrcUri());
  }

  @Override
  public IWspWatcher createWspWatcher(String pWspCode) throws Exception {
    // A new watcher is built on each call; nothing is shared between calls.
    return new WspWatcherFs(this, pWspCode);
  }

  /**
   * S'assure que le thread du GC des workspaces tourne (quand un GC est configuré).
   */
  protected abstract void ensureGCThreadRunning();

}
