package eu.velvevo.wsp.service.repos;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.pack.impl.PackMgr;
import eu.velvevo.wsp.pack.impl.PackResMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wspfs.FsWspProvider;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.io.File;

/**
 * Service d'univers qui construit et tient le repository des ateliers (IRepositoryHandler) :
 * un HRepositoryFs2 dont les ateliers viennent de la base OrientDB nommée (OdbWspProvider) ou,
 * sans base, des dossiers listés dans wspList.xml (FsWspProvider).
 * Sous le dossier de données : packs/ (packs installés), intern/ (caches, données privées),
 * ssOfSs/, et pour fs wsp/ (ateliers et wspList.xml).
 */
public class SvcRepos extends SvcBase implements IRepositoryHandler {

  protected String fDbDriverName = null;

  protected String fDataFolder = null;

  protected HRepositoryFs2 fRepository = null;

  public void setDbDriverName(String pName) {
    fDbDriverName = pName;
  }

  public void setDataFolder(String pDataFolder) {
    fDataFolder = pDataFolder;
  }

  /** Dossier des types de base des ateliers (root.ss.xml...), monté sous /~system ; par défaut dataFolder/ssOfSs. */
  protected String fSsOfSsFolder = null;

  public void setSsOfSsFolder(String pSsOfSsFolder) {
    fSsOfSsFolder = pSsOfSsFolder;
  }

  /** Ancre d'url des services des ateliers (/univers/ancre/codeAtelier/service) ; null : ces services ne sont pas servis. */
  protected String fAnchorServices = null;

  public void setAnchorServices(String pAnchorServices) {
    fAnchorServices = pAnchorServices;
  }

  /**
   * Construit le repository ; appelé au démarrage par initAndLinkServices, ou avant par un service
   * qui le demande (l'ordre d'initialisation des services de l'univers n'est pas fixé).
   */
  @Override
  public void initAndLinkServices() throws Exception {
    // Goes through the synchronized getter, so a service that already asked for the repository
    // does not cause a second build.
    getRepository();
  }

  protected void xInitRepository() throws Exception {
    // dataFolder is required: new File(null) throws NullPointerException, which getRepository
    // wraps.
    File vData = new File(fDataFolder);
    HRepositoryFs2 vRepos = new HRepositoryFs2(fUnivers);
    if (fAnchorServices != null) {
      vRepos.setAnchorServices(fAnchorServices);
      // The repository is registered as the contextual service provider under the anchor before
      // any workspace provider is attached.
      fUnivers.wAddContextualServiceProvider(fAnchorServices, vRepos);
    }
    IWspProvider vProvider;
    // With a driver name the workspaces come from that database, and the data folder only holds
    // gen, packs, intern and ssOfSs.
    if (fDbDriverName != null) {
      IDbDriver vDriver = DbDriverProvider.getDbDriver(fDbDriverName);
      OdbWspProvider vOdbProvider = new OdbWspProvider(vDriver);
      // Dossier des générations des ateliers (sans lui, la racine de génération d'un atelier est ISrcNode.NULL).
      vOdbProvider.setRootWspGenerations(FsBasicFactory.newNodeFromPath(new File(vData, "gen").getPath()));
      vOdbProvider.initProvider();
      vProvider = vOdbProvider;
    } else {
      File vWspFolder = new File(vData, "wsp");
      vWspFolder.mkdirs();
      FsWspProvider vFsProvider = new FsWspProvider();
      vFsProvider.setRootWspContents(FsBasicFactory.newNodeFromPath(vWspFolder.getPath()));
      // The same wsp folder serves as both the workspace contents root and the internal data root.
      vFsProvider.setInternalData(FsBasicFactory.newNodeFromPath(vWspFolder.getPath()));
      vProvider = vFsProvider;
    }
    PackMgr vPackMgr = new PackMgr(new File(vData, "packs"), null);
    File vSsOfSs = fSsOfSsFolder != null ? new File(fSsOfSsFolder) : new File(vData, "ssOfSs");
    vSsOfSs.mkdirs();
    vRepos.initRepos(new File(vData, "intern").getPath(), new PackResMgr(vPackMgr), vPackMgr, vSsOfSs.getPath(), vProvider, null, false, true, true);
    vRepos.setServerMode(true);
    ((IWspProvider.IWspProviderInternal) vProvider).setRepository(vRepos);
    // Assigned last, so a failure anywhere above leaves fRepository null and the next
    // getRepository call retries the whole build.
    fRepository = vRepos;
  }

  @Override
  public synchronized IRepository getRepository() {
    // Lazy and synchronized: the repository is built once, whichever caller comes first.
    if (fRepository == null) {
      try {
        xInitRepository();
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    return fRepository;
  }

  @Override
  public void unloadService() throws Exception {
    // A repository that was never built has nothing to unload.
    if (fRepository != null) fRepository.unloadRepository();
  }

  /** Service sans dialogue : il ne sert que le repository aux autres services. */
  @Override
  public ISvcDialog newDialog() {
    return null;
  }
}
