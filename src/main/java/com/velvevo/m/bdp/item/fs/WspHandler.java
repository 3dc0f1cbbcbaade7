package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ceci est l'implémentation FS d'un holder de workspace.
 * <p>Ce holder remplit plusieurs fonctions :
 * <ul>
 * <li>Il contient les informations de la définition, du type de workspace, des downloads et éventuellement du h.
 * <li>Gérer de manière concurrente (plusieurs threads éventuellement), le chargement (<code>xLoadWspHandler()</code>), la migration, et la création du h (<code>xCreateWsp()</code>).
 * <li>Fournir de manière lazy l'accès au h.
 * </ul>
 * <p>Le statut des WspHandler :
 * <pre>
 * STATUS_NOTINIT        = 0;
 * STATUS_LOADING           = 1;
 * STATUS_DOWNLOADING_RES           = 2;  // indique le fait de devoir télécharger des ressources
 * STATUS_OK             = 3;
 * STATUS_MIGRATING       = 4;  // migration en cours
 * STATUS_FAILED       = -1; 
 * </pre>
 */
public class WspHandler implements IResMgrHolder, IWspHandler {
  
  
  /**
   * Contient la définition du workspace.
   */
  protected IWspDefinition   fWspDefinition = null;

  /**
   * Updateur de ressources propre au workspace.
   */
  protected IResMgr          fUpdtMgrWsp = null;

  
  /**
   * Type de workspace chargé, ou null si pas encore chargé.
   */
  protected WspType             fWspType = null;

  
  /**
   * Status de chargement du h. Utiliser la méthode accesseur. Vaudra 0 si on n'a pas encore commencé a charger le h
   * (par <code>xLoadWspHandler()</code>).
   */
  protected volatile int         fStatusWsp = IWspHandler.STATUS_NOTINIT;

  
  /**
   * Si le chargement s'est mal déroulé, enregistre l'exception.
   */
  protected Throwable           fExceptionOnLoad = null;

  
  /**
   * Le h si tout s'est bien passé.
   */
  protected HWorkspaceFs        fWsp;

  /**
   * Si c'est une migration, réference l'instance de migrator.
   */
  protected WspMigrator         fMigrator = null;

  
  /**
   * La liste des ressources à télécharger si le status est STATUS_DOWNLOADING_RES.
   */
  protected volatile List       fListDownloads = null;

  
  /**
   * Drapeau indiquant que la mise à jour automatique du type de workspace nécessite une migration du wsp.
   */
  protected boolean             fNeedMigration = false;

  
  /**
   * true ssi le wsp a été signalé comme chargé
   */
  protected boolean              fWspLoaded = false;
  
  
  /**
   * thread propriétaire lorsque le status est une opération, permet d'accepter les appels recurrents, et surtout de 
   * permettre de gerer le wait - en effet cet attribut a une valeur seulement dans le cas de 
   * <code>status correspondant à une activité</code>.
   */
  protected Thread               fThreadWorking = null;
  

  /**
   * Repository propriétaire.
   */
  protected HRepositoryFs2       fRepos;


  /**
   * Date du dernier accès, ou 0.
   */
  protected long                 fLastUsed = 0;
  
  
  /**
   * Constructeur. Ne charge ni le type de workspace ni le h.
   * 
   * @param pRepos
   * @param pWspDef
   */
  public WspHandler(HRepositoryFs2 pRepos, IWspDefinition pWspDef){
    fRepos = pRepos;
    fWspDefinition = pWspDef;
    fUpdtMgrWsp = fRepos.fResMgr;
  }



  
  /**
   * Retourne le code du h et du wspHandler.
   */
  @Override
  public String getCode() {
    return fWspDefinition.getWspCode();
  }

 
  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public boolean isMigrationNeeded() {
    return fNeedMigration;
  }

  /**
   * In STATUS_DOWNLOADING_RES, every call retries activation under the lock and then re-reads the status.
   */
  @Override
  public int getStatus() {
    int vStatus = fStatusWsp;
    if(vStatus == IWspHandler.STATUS_DOWNLOADING_RES){
      boolean vOk = true;
      for(int i=0; i<fListDownloads.size(); i++){
      }
      if(vOk) synchronized(this){
        xActivateWsp();
        vStatus = fStatusWsp;
      }
    } 
    return vStatus;
  }

  
  @Override
  public HRepositoryFs2 getRepository(){
    return fRepos;
  }

  
  /**
   * Loops until the status is final. NOTINIT loads in the calling thread. DOWNLOADING_RES, FAILED
   * and MIGRATING all return null.
   */
  @Override
  public HWorkspaceFs getWsp() {
    while(true){
      switch(getStatus()){
        case IWspHandler.STATUS_NOTINIT:
          xLoadWspHandler();
          continue;
        case IWspHandler.STATUS_LOADING:
          // A re-entrant call from the loading thread gets fWsp as it is, which may not be fully
          // initialised yet.
          if(fThreadWorking == Thread.currentThread()) return fWsp;
          synchronized(this){
            while(fStatusWsp == IWspHandler.STATUS_LOADING){
              // wait() releases the monitor. Interruptions are ignored and the loop re-checks the
              // status.
              try {wait();} catch(Exception ex){}
            }
          }
          continue;
        case IWspHandler.STATUS_OK:
          return fWsp;
        default:
          return null;
      }
    }
  }

  
  @Override
  public IHWorkspace getWspIfAvailable(){
    // Never triggers a load.
    return getStatus() == IWspHandler.STATUS_OK ? fWsp : null;
  }

  @Override
  public List getListDownloads() {
    return fListDownloads;
  }
  
  @Override
  public IWspTypeUpdater newWspTypeUpdater(WspType pWspType) {
    // Makes sure fWspType is loaded before the updater is built.
    if(fStatusWsp == IWspHandler.STATUS_NOTINIT) xLoadWspHandler();
    return new WspTypeUpdater(this, pWspType);
  }
  
  
  @Override
  public synchronized void removeCache(){
    File vCache = new File(fRepos.fTransfCache, getCode());
    XItemCache.deleteFiles(vCache);
  }
  
  
  /**
   * Decharge le workspace: met a null le h et le type de workspace, remet à NOTINIT le status.
   * @return le nombre d'items déchargés.
   */
  public synchronized int unload(){
    // Waits for any load, download or migration by another thread to finish, so unloading does not
    // cut it off.
    xWaitForStableStatus();
    int vUnloadedItems = fWsp != null ? fWsp.fItemsByUri.size() : 0;
    xSetWspUnloaded(IWspHandler.STATUS_NOTINIT);
    fListDownloads = null;
    fNeedSaveWspType = false;
    fNeedMigration = false;
    fWspType = null;
    return vUnloadedItems;
  }

  
  public synchronized void delete(){      // Ici on supprime brutalement le h : on passe à FAILED plutot que d'attendre.
    // Set before deleting files, so concurrent getWsp calls return null instead of reloading
    // during the deletion.
    xSetWspUnloaded(IWspHandler.STATUS_FAILED);
    removeCache();
    File vPrivData = new File(fRepos.fPrivateData, getCode());
    XItemCache.deleteFiles(vPrivData);
  }



  @Override
  public ISrcNode getContentRoot() throws Exception {
    // The content root from the workspace type's source system wins; otherwise, or if it returns
    // null, the definition's root is used. This requires fWspType to be loaded.
    if(fWspType.getContentRootSrcSystem() != null){
      fWspType.getContentRootSrcSystem().setOwner(this);
      ISrcNode vRoot = fWspType.getContentRootSrcSystem().getStartSrcNode();
      if(vRoot != null) return vRoot;
    }
    return fWspDefinition.getSrcRootContent();
  }


  @Override
  public ISrcNode getFolderGeneration() throws Exception {
    return fWspDefinition.getSrcRootGen();
  }

  
  @Override
  public IResMgr getResMgr() {
    return fUpdtMgrWsp;
  }

  
  @Override
  public WspType getWspType() {
    return fWspType;
  }
  

  @Override
  public Throwable getExceptionOnLoad() {
    return fExceptionOnLoad;
  }

  @Override
  public synchronized void reload(IWspDefinition pNewDef){
    if(fThreadWorking != null && fThreadWorking == Thread.currentThread()) return; // Appel récurrent depuis le thread de travail.
    unload();
    fWspDefinition = pNewDef;
    xLoadWspHandler();
  }
  
  
  /**
   * Caller must hold this monitor, since wait() needs it. Returns at once for the working thread
   * itself; any other thread waits until the status leaves LOADING, DOWNLOADING_RES and MIGRATING.
   */
  protected void xWaitForStableStatus(){
    assert Thread.holdsLock(this);
    while(true){
      switch(getStatus()){
        case IWspHandler.STATUS_FAILED:
        case IWspHandler.STATUS_NOTINIT:
        case IWspHandler.STATUS_OK:
          assert fThreadWorking == null;
          return;
        case IWspHandler.STATUS_LOADING:
        case IWspHandler.STATUS_DOWNLOADING_RES:
        case IWspHandler.STATUS_MIGRATING:
          if(fThreadWorking == Thread.currentThread()) return;
          int vNewStatus = fStatusWsp;
          while(vNewStatus == IWspHandler.STATUS_LOADING
             || vNewStatus == IWspHandler.STATUS_DOWNLOADING_RES
             || vNewStatus == IWspHandler.STATUS_MIGRATING
             ){
            try {
              wait();
            } catch(Exception ex){
            }
            vNewStatus = fStatusWsp;
          }
          return;
        default:
      }
    }
  }

  
  /**
   * Crée le h.
   * <br>Cette méthode peut être surchargée pour créer d'autres h.
   */
  protected void xCreateWsp(){
    fWsp = new HWspStandAlone(fRepos, fWspDefinition);
    fWsp.fCheckUpdateItems = fRepos.fCheckUpdateItems; 
  }


  /**
   * Only starts from NOTINIT. The working thread and LOADING are set before anything is
   * created, so re-entrant calls from this thread return early and other threads wait.
   */
  protected synchronized void xLoadWspHandler(){
    if(fStatusWsp != STATUS_NOTINIT) return;
    fThreadWorking = Thread.currentThread();
    fStatusWsp = IWspHandler.STATUS_LOADING;
    notifyAll();
    try {
      xCreateWsp();   // crée le wsp
      
      if(fWspType == null){
        // Workspace types are loaded under the repository lock, and only once its hGet() returns
        // 0.
        synchronized(fRepos.fLoadWspTypeLock){
          while(fRepos.fLoadWspTypeLock.hGet() != 0){
            try {
              fRepos.fLoadWspTypeLock.wait();
            } catch(Exception ex){
            }
          }
          fWspType = fRepos.xLoadWspType(fWspDefinition);
          fWspType = xCheckLocalAutoUdate(fWspType);
        }
      }
      
      xActivateWsp();
      if(fWsp != null && fRepos.fModeAllItemsLoaded) fWsp.hSetModeLoadAllItems(true);
    } catch(Throwable e){
      xSetWspUnloaded(IWspHandler.STATUS_FAILED);
      fExceptionOnLoad = e;
      LogMgr.publishException(e, "Loading workspace %s failed.", getCode());
    }
  }
  
  
  /**
   * Recherche localement une version plus récente du type de workspace et de ses options
   * selon le mode de mise à jour automatique.
   * 
   * @param pWspType
   * @return le type de workspace à utiliser
   * @throws Exception
   */
  protected WspType xCheckLocalAutoUdate(WspType pWspType) throws Exception {
    WspType vNewWspType = pWspType;
     if(vNewWspType.getLocalAutoUpdate() != null){
       ScVersion vCurrentVersion = vNewWspType.getWspVersion();
       ScVersion vMaxVersion = new ScVersion(vCurrentVersion.toString());
       if(vNewWspType.getLocalAutoUpdate().equals("minor")){
         vMaxVersion.setVersion(vCurrentVersion.getMajorVersion(), vCurrentVersion.getMediumVersion());
       } else if(vNewWspType.getLocalAutoUpdate().equals("medium")){
         vMaxVersion.setVersion(vCurrentVersion.getMajorVersion());
       } else if(vNewWspType.getLocalAutoUpdate().equals("major")){
         vMaxVersion.setVersionUndefined();
       } else if(vNewWspType.getLocalAutoUpdate().equals("always")){
         vMaxVersion.setVersionUndefined();
         vCurrentVersion = ScVersion.UNDEFINED_VERSION;
       }
       IRes vNewRes = fUpdtMgrWsp.searchLocalRes(vNewWspType.getWspUpdateRes().getKey(), vNewWspType.getLang(), vMaxVersion, vNewWspType.getWspVersion());
       while(vNewRes != null && (vCurrentVersion.equals(ScVersion.UNDEFINED_VERSION) || vNewRes.getVersion().compareTo(vNewWspType.getWspVersion()) > 0)){
         IPackMgr vPackMgr = fRepos.getPackMgr();
         // If the pack manager does not hold that exact version, the bound is moved just below it
         // and the search runs again.
         if(vPackMgr != null && vPackMgr.findRes(vNewWspType.getWspUpdateRes().getKey(), vNewWspType.getLang(), vNewRes.getVersion(), vNewRes.getVersion()) == null){
           vMaxVersion = vNewRes.getVersion().getPreviousVersion();
           vNewRes = fUpdtMgrWsp.searchLocalRes(vNewWspType.getWspUpdateRes().getKey(), vNewWspType.getLang(), vMaxVersion, vNewWspType.getWspVersion());
         }else{
           if(vNewRes != null){
             ISrcNode vNewWspTypeFolder = 
               FsMiniFactory.newNodeFromCanonicalFile(vNewRes.getLocalFile().getCanonicalFile(), true);
             vNewWspType = fRepos.xLoadWspType(vNewWspTypeFolder.findNodeChild("wsptype.xml"));
             vNewWspType.setWspVersion(vNewRes.getVersion());
             // on test les version minimales pour définir si besoin ou non d'une migration
             boolean vNeedMigration = false;
             // "minor" compares the old type against the new one; the other modes check against
             // the old type root.
             if(vNewWspType.getLocalAutoUpdate().equals("minor")){
               vNeedMigration = WspMigrator.isMigrationNeededFromTo(pWspType, vNewWspType, vNewWspTypeFolder);
             }else{
               vNeedMigration = WspMigrator.isMigrationNeededTo(pWspType.getWspTypeRoot(), vNewWspType, vNewWspTypeFolder);
             }
             // When a migration is needed, the automatic update is not applied: the original type
             // is returned and the flag is raised for isMigrationNeeded().
             if(vNeedMigration){
               fNeedMigration = true;
               return pWspType;
             }else{
               // c'est OK, on a la nouvelle version
               vNewWspType.setOptions(pWspType.getOptions());
               fNeedSaveWspType = true;
               break;
             }
           }
         }
       }
     }
     // Les options
     if(vNewWspType.getOptions() != null) for(int i=0; i<vNewWspType.getOptions().size(); i++){
       WspOption vOpt = (WspOption)vNewWspType.getOptions().get(i);
       WspType vNew = xCheckLocalAutoUdate(vOpt);
       if(fNeedMigration){
         return pWspType;
       }else if(vNew != null && vOpt != vNew){
         vNewWspType.getOptions().set(i, (WspOption)vNew);
         fNeedSaveWspType = true;
       }
     }
     return vNewWspType;
  }
  
  
  /**
   * Caller must hold the monitor. If loading the system spaces changed the downloads count,
   * activation stops and leaves the status to the download path; getStatus retries later.
   */
  protected void xActivateWsp(){
    assert Thread.holdsLock(this);
    try {
      // Y'a t'il eu de l'ajout a la liste des téléchargements ? 
      int vDownloads = fListDownloads != null ? fListDownloads.size() : 0;
      // On commence par charger les ss systems. 
      List vListSpaceDefs = new ArrayList();
      this.xLoadSystemSpaces(fWspType, vListSpaceDefs);
      // Si les downloads ont été ré-activés, on quitte directement.
      if(vDownloads == (fListDownloads != null ? fListDownloads.size() : 0)){
        ((HWspStandAlone)fWsp).wInitStandAlone(
            getContentRoot(),
            fRepos.fFolderSsOfSs, 
            getFolderGeneration(), 
            vListSpaceDefs, 
            new File(fRepos.fTransfCache, getCode()), 
            new File(fRepos.fPrivateData, getCode()),
            xFillOverlaysSs(fWspType, new ArrayList()) );
        fWsp.cloneServicesFromWspType(fRepos.fAnchorServices, fWspType);
        fWsp.initServices();
        // Saving the type also clears this workspace's transform cache.
        if(fNeedSaveWspType) xSaveWspType(fWspType);
        // Marked OK last, after services are initialised, so woken threads see a complete
        // workspace.
        xSetWspLoaded();
      } else { 
        assert fStatusWsp == IWspHandler.STATUS_DOWNLOADING_RES;
      }
    } catch(Throwable e){
      xSetWspUnloaded(IWspHandler.STATUS_FAILED);
      fExceptionOnLoad = e;
      LogMgr.publishException(e, "Loading workspace %s failed.", getCode());
    }
  }
  
  
  
  protected void xSetWspLoaded(){
    assert Thread.holdsLock(this);
    fStatusWsp = STATUS_OK;
    fThreadWorking = null;
    notifyAll();
    fRepos.xFireWspHandlerEvent(this, WspHandlerEvent.TYPE_LOADED);
    fWspLoaded = true;
  }
  
  
  /**
   * Clears fWsp and the working thread and wakes waiters. An UNLOADED event is fired only if a
   * LOADED event was fired before.
   */
  protected void xSetWspUnloaded(int pNewStatus){
    assert Thread.holdsLock(this);
    // Announced while the status and fWsp still give access to the loaded workspace.
    if(fWspLoaded) fRepos.xFireWspHandlerEvent(this, WspHandlerEvent.TYPE_WILLBEUNLOADED);
    fStatusWsp = pNewStatus;
    fThreadWorking = null;
    notifyAll();
    HWorkspaceFs vWsp = fWsp;
    fWsp = null;
    if(fWspLoaded){
      fRepos.xFireWspHandlerEvent(this, WspHandlerEvent.TYPE_UNLOADED);
      fWspLoaded = false;
      if(vWsp != null) vWsp.wUnload();
    }
  }

  
  /**
   * Depth first: the type's own overlays, then each option's, recursively.
   */
  protected List xFillOverlaysSs(WspType pWspType, List pList) {
    if(pWspType.getOverlaysSs() != null){
      pList.addAll(pWspType.getOverlaysSs());
    }
    List vListOptions = pWspType.getOptions();
    if(vListOptions != null){
      for(int i=0; i<vListOptions.size(); i++){
        this.xFillOverlaysSs((WspType)vListOptions.get(i), pList);
      }
    }
    return pList;
  }
  
  
  
  
  /**
   * Same order as the overlays. A resource space needs a locally available resource: a missing
   * mandatory one throws, a missing optional one is skipped. Non-optional spaces are preloaded.
   */
  protected void xLoadSystemSpaces(WspType pWspType, List pListSpaceDefs) throws Exception {
    List vListSpaces = pWspType.getSystemSpaces();
    for(int i=0; i<vListSpaces.size(); i++){
      WspType.SystemSpace vSSpace = (WspType.SystemSpace)vListSpaces.get(i);
      if(vSSpace.fRes != null){
        IRes vLocalRes = vSSpace.fRes.getAvailableRes(pWspType.getLang(), pWspType.getWspVersion());
        if(vLocalRes != null){
          HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
          vSpaceDef.setSpace(vSSpace.fSpace);
          vSpaceDef.setSource(FsBasicFactory.newNodeFromCanonicalFile(vLocalRes.getLocalFile().getCanonicalFile()));
          vSpaceDef.setNeedPreload( ! vSSpace.fOptional );
          vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
          pListSpaceDefs.add(vSpaceDef);
        } else if( ! vSSpace.fOptional){
          throw LogMgr.newException("La ressource '%s' est manquante.", vSSpace.fRes.toString());
        }
      }else if(vSSpace.fSourceSystem != null){
        HSystemSpaceDef vSpaceDef = new HSystemSpaceDef();
        vSpaceDef.setSpace(vSSpace.fSpace);
        vSSpace.fSourceSystem.setOwner(this);
        vSpaceDef.setSource(vSSpace.fSourceSystem.getSrcServer());
        vSpaceDef.setNeedPreload(!vSSpace.fOptional);
        vSpaceDef.setReadOnly(vSSpace.fReadOnly);
        vSpaceDef.setOverwriteMode(vSSpace.fOverwrite);
        pListSpaceDefs.add(vSpaceDef);
      }
    }
    List vListOptions = pWspType.getOptions();
    if(vListOptions != null){
      for(int i=0; i<vListOptions.size(); i++){
        WspType vWspOption = (WspType)vListOptions.get(i);
        this.xLoadSystemSpaces(vWspOption, pListSpaceDefs);
      }
    }
  }
  
  
  protected void xAddToDownloads(IRes pResToDownload){
    // Only the first call changes the status, and it makes the current thread the owner.
    if(fStatusWsp != IWspHandler.STATUS_DOWNLOADING_RES){
      fThreadWorking = Thread.currentThread();
      fStatusWsp = IWspHandler.STATUS_DOWNLOADING_RES;
      notifyAll();
    }
  }
  
  protected boolean fNeedSaveWspType = false;
  
  protected void xSaveWspType(WspType pWspType) throws Exception {
    // Nettoyage des caches.
    try {
      removeCache();
    } catch(Exception ex){
      LogMgr.publishException(ex, "Cleanup caches failed.");
    }
    fWspDefinition.writeWspMeta(pWspType.getXmlAsBlob().getInputStream(true), pWspType.fillWspDefProperties(null));
    fNeedSaveWspType = false;
  }
  
  
  protected synchronized boolean xStartMigration(WspMigrator pMigrator) {
    // Migration starts only from OK or FAILED; otherwise false is returned and nothing
    // changes. While in MIGRATING, unload and xWaitForStableStatus wait for it.
    if(fStatusWsp != IWspHandler.STATUS_OK && fStatusWsp != IWspHandler.STATUS_FAILED) return false;
    fMigrator = pMigrator;
    fThreadWorking = Thread.currentThread();
    fStatusWsp = IWspHandler.STATUS_MIGRATING;
    notifyAll();
    return true;
  }
  
  
  /**
   * Failure and success both return to OK and wake the waiting threads.
   */
  protected synchronized void xMigrationFailed(){
    fStatusWsp = IWspHandler.STATUS_OK;
    fThreadWorking = null;
    notifyAll();
  }
  
  
  protected synchronized void xMigrationDone(){
    fStatusWsp = IWspHandler.STATUS_OK;
    fThreadWorking = null;
    notifyAll();
  }


}
