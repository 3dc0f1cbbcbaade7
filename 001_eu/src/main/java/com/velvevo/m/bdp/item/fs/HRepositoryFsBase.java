package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base des dépôts de workspaces stockés dans des fichiers : l'univers, le fournisseur des définitions de
 * workspaces, les dossiers des caches de transformation et des données privées, l'accès aux contenus des items et
 * les chargeurs des services de workspace.
 */
public abstract class HRepositoryFsBase implements IRepository {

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

  public Map<String, String> getWspServiceLoaders() {
    return fWspServiceLoaders;
  }

  /**
   * S'assure que le thread du GC des workspaces tourne (quand un GC est configuré).
   */
  protected abstract void ensureGCThreadRunning();

}
