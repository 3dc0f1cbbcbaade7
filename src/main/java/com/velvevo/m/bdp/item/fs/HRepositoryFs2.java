/*
 * Keeps the registry of loaded workspace handlers for a file-system repository and decides when
 * each one is created, reloaded or unloaded. Handlers are found or created on demand in
 * getWspHandler. When fSharedWspType is set, each handler is a slave tied to a master handler, and
 * that master is shared by all workspaces whose WspType matches; masters live in fListWspMaster
 * under codes starting with '~'. Deleted definitions, updated local resources and freeMemory calls
 * remove handlers from fListWsp, and a master is dropped once no slave in fListWsp points to it.
 * initRepos must run before lookups, since it sets the resource manager, the provider and the
 * cache folders they use.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.utils.HDouble;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IWspExternalEvent;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wsp.res.IResListerner;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HRepositoryFs2 extends HRepositoryFsBase implements IWspDefListener, IResListerner, IMemoryOwner {
  /**
   * Folder name under the internal data folder that initRepos uses for the transform cache when no
   * explicit cache folder is given.
   */
  static public String sTransformCachePath = "transformCache";

  /**
   * Folder name under the internal data folder that initRepos always uses for fPrivateData.
   */
  static public String sPrivateDataPath = "privData";

  static public Boolean sAllowDynamicExternalSource = null;
  
  /**
   * Si >0, durée en ms entre chaque exécution du GC Scenari sur chaque workspace.
   * Si <=0, pas de GC Scenari.
   */
  static public int sGCInterval = -1;
  
  /**
   * Valeur minimale (>0) de la priorité passée dans {@link #freeMemory(int)} pour déclencher la libération.
   */
  static public int sFreeMem_minPriority = 1;

  /**
   * Age en ms d'une ressources pour une libération de priorité sFreeMem_minPriority 
   */
  static public int sFreeMem_AgeForMinPriority = 1000*60*60*24;

  /**
   * Age en ms d'une ressources pour une libération de priorité 10 
   */
  static public int sFreeMem_AgeForMaxPriority = 1000*60*10;


  protected boolean fModeAllItemsLoaded = false;
  protected boolean fCheckUpdateItems = true;

  /**
   * Selects master/slave mode: getWspHandler then creates WspHandlerSlave instances, and lookups
   * of codes starting with '~' also search fListWspMaster.
   */
  protected boolean fSharedWspType = true;

  /**
   * Shared master handlers, one per distinct WspType as judged by isSameMaster; only filled when
   * fSharedWspType is true.
   */
  protected List<IWspHandler> fListWspMaster = new ArrayList<IWspHandler>();
  /**
   * Counts open local resource sessions and doubles as the monitor that is notified when the count
   * falls back to zero; see onLocalResUpdate.
   */
  protected HDouble fLoadWspTypeLock = new HDouble(0D);

  /**
   * Loaded workspace handlers (slaves in shared mode); most accesses synchronize on this list
   * itself.
   */
  protected List<IWspHandler> fListWsp = new ArrayList<IWspHandler>();
  /**
   * Next number for master codes, so the first master created is "~1".
   */
  protected int fWspMasterCounterId = 1;

  protected ISrcNode fFolderSsOfSs = null;

  protected IResMgr fResMgr = null;
  protected IPackMgr fPackMgr = null;
  protected SecuredBag<IWspHandlerListener> fListeners = new SecuredBag<>();

  /**
   * Built eagerly but started only by ensureGCThreadRunning, and only when sGCInterval is
   * positive.
   */
  protected GCThread fGCThread = new GCThread();

  /**
   * Per-thread client id read by dispatchExternalEvent for history entries; it stays set on that
   * thread until forceClientId is called again.
   */
  protected ThreadLocal<Integer> fForcedClientId = new ThreadLocal<Integer>();


  

  /**
   * Background loop that calls executeGC on each workspace returned by getWspIfAvailable, then
   * sleeps sGCInterval ms.
   */
  protected class GCThread extends Thread {

    public GCThread() {
      // As a daemon, the thread does not keep the JVM alive, which matters because its loop never
      // ends on its own.
      setDaemon(true);
      setName("Scenari workspaces GC");
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
      while(true) {
        try {
          try {
            // The list is read without its lock; a concurrent add or remove ends this pass through
            // ConcurrentModificationException, and the remaining workspaces wait for the next
            // pass.
            for(Iterator<IWspHandler> vIt = fListWsp.iterator(); vIt.hasNext();) {
              IWspHandler vWspHandler = vIt.next();
              IHWorkspace vWsp = vWspHandler.getWspIfAvailable();
              if(vWsp != null) vWsp.executeGC();
            }
          } catch(ConcurrentModificationException e){
          }
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
        // The sleep also runs after a failed pass, so an error does not make the loop spin.
        try {Thread.sleep(sGCInterval);} catch(Exception e){}
      }
    }
  }


  public HRepositoryFs2(IWUnivers pUniverse) {
    super(pUniverse);
    // This registration is undone at the start of unloadRepository.
    MemoryMgr.registerMemoryOwner(this);
  }


  /**
   * With pForceToLoad the handler is created if needed and its workspace loaded; without it, null
   * is returned unless both the handler and its workspace are already present.
   */
  @Override
  public IHWorkspace getWsp(String pCode, boolean pForceToLoad) {
    IWspHandler vWspHandler = getWspHandler(pCode, pForceToLoad);
    if(vWspHandler == null) return null;
    if(pForceToLoad) return vWspHandler.getWsp();
    return vWspHandler.getWspIfAvailable();
  }


  public void initRepos(String pInternDataFolder, IResMgr pResMgr, IPackMgr pPackMgr, String pSsOfSsFolder, IWspProvider pWspProvider, String pTransfCacheFolder, boolean pModeAllItensLoaded,
      boolean pCheckUpdateItems, boolean pSharedWspType) throws Exception {
    fModeAllItemsLoaded = pModeAllItensLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    fSharedWspType = pSharedWspType;
    fResMgr = pResMgr;
    // Listening to local resources lets onLocalResUpdate unload the workspaces whose WspType
    // depends on an updated resource.
    fResMgr.addLocalResListener(this);
    fPackMgr = pPackMgr;
    if (fPackMgr != null) {
      // The pack manager receives the resource manager before initPackMgr is called.
      fPackMgr.setUpdtResMgr(fResMgr);
      fPackMgr.initPackMgr();
    }
    fWspProvider = pWspProvider;
    // Registered with order 0; onWspDefEvent then handles deleted and updated definitions.
    pWspProvider.addWspDefListener(this, 0);
    fFolderSsOfSs = FsBasicFactory.newNodeFromPath(pSsOfSsFolder);
    if ((pTransfCacheFolder != null) && (pTransfCacheFolder.length()>0)) {
      fTransfCache = new File(pTransfCacheFolder);
    } else {
      // par défaut on prend le dossier des données cachées
      fTransfCache = new File(pInternDataFolder, sTransformCachePath);
    }
    // mkdirs also creates missing parent folders and leaves an existing folder untouched.
    fTransfCache.mkdirs();
    fPrivateData = new File(pInternDataFolder, sPrivateDataPath);
    fPrivateData.mkdirs();
  }

  public void setServerMode(boolean pServerMode) {
    fServerMode = pServerMode;
  }

  /**
   * Lookup is by exact code. A hit in fListWsp refreshes fLastUsed, which freeMemory compares with
   * its age threshold; master hits do not refresh it.
   */
  @Override
  public WspHandler getWspHandler(String pCode, boolean pForceToLoad) {
    // Si W~ on recherche dans les WspMaster
    if(fSharedWspType && pCode.charAt(0)=='~'){
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i = 0; i < vSize; i++) {
          WspHandler vWspHandler = (WspHandler)fListWspMaster.get(i);
          if (vWspHandler.getCode().equals(pCode)) return vWspHandler;
        }
      }
    }
    // on recherche dans la liste des WSP
    synchronized (fListWsp) {
      int vSize = fListWsp.size();
      for (int i = 0; i < vSize; i++) {
        WspHandler vWspHandler = (WspHandler)fListWsp.get(i);
        if (vWspHandler.getCode().equals(pCode)) {
          vWspHandler.fLastUsed = System.currentTimeMillis();
          return vWspHandler;
        }
      }
    }
    // on ne le trouve pas => on va charger les def (si forcetoload)
    if (!pForceToLoad) return null;
    IWspDefinition vWspDef = fWspProvider.getWspDefinition(pCode);
    if (vWspDef != null) {
      // The handler is built outside the lock, and the list is searched again under it, so two
      // threads asking for the same code end with one registered handler; the other newly built
      // handler is discarded.
      WspHandler vWspResult = fSharedWspType ? new WspHandlerSlave(this, vWspDef) : new WspHandler(this, vWspDef);
      synchronized (fListWsp) {
        int vSize = fListWsp.size();
        for (int i = 0; i < vSize; i++) {
          WspHandler vWspHandler = (WspHandler)fListWsp.get(i);
          if (vWspHandler.getCode().equals(pCode)) {
            vWspHandler.fLastUsed = System.currentTimeMillis();
            return vWspHandler;
          }
        }
        fListWsp.add(vWspResult);
        if(sTrace.isEnabled()) sTrace.publishDebug("WspHandler loading : %s", pCode);
      }
      vWspResult.fLastUsed = System.currentTimeMillis();
      return vWspResult;
    }
    // Null when the provider has no definition for the code.
    return null;
  }


  /**
   * Unloads every handler, then every master in shared mode, and sets the list fields to null;
   * fListWspMaster is nulled only in shared mode.
   */
  @Override
  public synchronized void unloadRepository() throws Exception {
    MemoryMgr.unregisterMemoryOwner(this);
    synchronized(fListWsp){
      for(IWspHandler vWspHandler : fListWsp){
        ((WspHandler)vWspHandler).unload();
      }
      fListWsp.clear();
    }
    fListWsp = null;

    if (fSharedWspType) {
      synchronized(fListWspMaster){
        for(IWspHandler vWspHandler : fListWspMaster){
          ((WspHandler)vWspHandler).unload();
        }
        fListWspMaster.clear();
      }
      fListWspMaster = null;
    }
  }


  @Override
  public void addWspHandlerListener(IWspHandlerListener pListener) {
    fListeners.add(pListener);
  }


  @Override
  public void removeWspHandlerListener(IWspHandlerListener pListener) {
    fListeners.remove(pListener);
  }


  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }


  @Override
  public WspType parseWspType(InputStream pInput) throws Exception {
    return xLoadWspType(new SrcNodeOneShot(pInput));
  }

  /**
   * Builds the WspType from the definition's own meta data instead of parsing an XML source.
   */
  protected WspType xLoadWspType(IWspDefinition pWspDef) throws Exception {
    WspTypeContentHandler vHanlder = new WspTypeContentHandler(fResMgr, getWspServiceLoaders());
    pWspDef.readWspMeta(vHanlder);
    return vHanlder.getWspType();
  }

  /**
   * Parses the WspType XML with a pooled SAX reader. The finally block returns the reader to the
   * pool on every path, and on failure the input stream is closed before the exception is
   * rethrown.
   */
  protected WspType xLoadWspType(ISrcContent pSource) throws Exception {
    InputStream vWspTypeIn = pSource.newInputStream(false);
    // A null stream means the source has no content, which is reported as an exception naming the
    // source.
    if (vWspTypeIn == null) throw LogMgr.newException("WspType not found : " + pSource);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      WspTypeContentHandler vHandler = new WspTypeContentHandler(fResMgr, getWspServiceLoaders());
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vWspTypeIn));
      return vHandler.getWspType();
    } catch (Exception e) {
      if (vWspTypeIn != null) try {
        vWspTypeIn.close();
      } catch (Exception ee) {
        LogMgr.publishException(ee);
      }
      throw e;
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * Returns the first master whose type isSameMaster as pWspType, or registers a new one with the
   * next '~' code; after two masters have been created, a new one becomes "~3" even if those two
   * were removed.
   */
  protected WspHandlerMaster xGetWspMaster(WspType pWspType) {
    WspHandlerMaster vWspResult = null;
    // Test si existe un wsp qui ait le même WspType
    synchronized (fListWspMaster) {
      for (int i = 0; i < fListWspMaster.size(); i++) {
        vWspResult = (WspHandlerMaster)fListWspMaster.get(i);
        if (vWspResult.getWspType().isSameMaster(pWspType)) {
          return vWspResult;
        }
      }
      // Sinon on va le créer
      vWspResult = new WspHandlerMaster(this, "~".concat(Integer.toString(fWspMasterCounterId++)), pWspType);
      fListWspMaster.add(vWspResult);
    }
    if(sTrace.isEnabled()) sTrace.publishDebug("WspHandlerMaster loaded : %s", vWspResult.getCode());
    // The master workspace is loaded after the list lock is released, so other lookups on
    // fListWspMaster are not blocked while it loads.
    vWspResult.getWsp(); // Chargement immédiat du workspace maître
    return vWspResult;
  }

  /**
   * Décharge le WspHandlerMaster s'il n'y a plus aucun WspHandlerSlave qui lui est lié.
   * 
   * @param pWspMaster
   * @return le nombre d'items déchargés
   */
  protected int xCleanupWspMaster(WspHandler pWspMaster) {
    int vUnloadedItems = 0;
    // Null is accepted, so onWspDefEvent can pass the master it read without checking for
    // non-shared mode.
    if(pWspMaster != null && xIsMasterUnloadable(pWspMaster)){
      if(sTrace.isEnabled()) sTrace.publishDebug("WspHandlerMaster unloaded (no slave) : %s", pWspMaster.getCode());
      vUnloadedItems = pWspMaster.unload();
      // on supprime le wspmaster de la liste
      synchronized(fListWspMaster) {
        for (int j = 0; j < fListWspMaster.size(); j++) {
          // The master is matched by identity and has already been unloaded when it leaves the
          // list.
          if (fListWspMaster.get(j) == pWspMaster) {
            fListWspMaster.remove(j);
            break;
          }
        }
      }
    }
    return vUnloadedItems;
  }


  /**
   * Scans fListWsp for any slave whose fWspMaster is pMaster, restarting the whole scan on
   * ConcurrentModificationException until one pass completes. Every entry is cast to
   * WspHandlerSlave, so the method expects shared mode, where fListWsp holds only slaves.
   */
  protected boolean xIsMasterUnloadable(WspHandler pMaster){

    while(true){
      try{
        for(Iterator vIt  = fListWsp.iterator(); vIt.hasNext();){
          WspHandlerSlave vWspSlave = (WspHandlerSlave)vIt.next();
          if(vWspSlave.fWspMaster == pMaster) return false;
        }
        return true;
      }catch(ConcurrentModificationException e){}
    }
  }


  /**
   * Listeners run synchronously on the caller's thread, in the order of the bag's frozen list, and
   * all receive the same event instance.
   */
  protected void xFireWspHandlerEvent(IWspHandler pWsp, String pTypeEvent) {
    WspHandlerEvent vEvent = new WspHandlerEvent(pTypeEvent, pWsp);
    List<IWspHandlerListener> vListeners = fListeners.asFrozenList();
    for (IWspHandlerListener vWspHandlerListener : vListeners) {
      vWspHandlerListener.onWspHandlerEvent(vEvent);
    }
  }


  /**
   * {@inheritDoc}
   * @see com.velvevo.m.bdp.item.fs.HRepositoryFsBase#ensureGCThreadRunning()
   */
  @Override
  protected void ensureGCThreadRunning() {
    // A Thread object can be started only once, so a later start throws
    // IllegalThreadStateException, which is ignored here.
    if(sGCInterval > 0 && !fGCThread.isAlive()){
      try{
        fGCThread.start();
      }catch(IllegalThreadStateException e){}
    }
  }


  /**
   * Déchargement du Wsp si sa définition a été supprimée (et de son WspHandlerMaster s'il n'a plus d'esclave).
   * Rechargement de la définition du Wsp si ses propriétés ont été modifiées.
   */
  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    // Event types are compared by reference with the WspDefEvent constants.
    String vType = pEvent.getEventType();
    if (vType == WspDefEvent.TYPE_DELETED) {
      synchronized (fListWsp) {
        String vWspCode = pEvent.getWspDefinition().getWspCode();
        for (int i = 0; i < fListWsp.size(); i++) {
          IWspHandler vWspHandler = fListWsp.get(i);
          if (vWspHandler.getCode().equals(vWspCode)) {
            WspHandler vWspMaster = null;
            if (fSharedWspType) {
              // In shared mode every entry of fListWsp is a WspHandlerSlave, so its master is kept
              // and checked after the slave is removed.
              vWspMaster = ((WspHandlerSlave)vWspHandler).fWspMaster;
            }
            ((WspHandler)vWspHandler).delete();
            // on supprime le wsp de la liste
            fListWsp.remove(i);
            if(sTrace.isEnabled()) sTrace.publishDebug("WspHandler unloaded (wspDef deleted) : %s", vWspCode);
            // Called while fListWsp is still held; the lock order here, fListWsp then
            // fListWspMaster, matches onLocalResUpdate.
            xCleanupWspMaster(vWspMaster);
            return;
          }
        }
      }
      return;
    }
    if (vType == WspDefEvent.TYPE_PROPERTIES_UPDATED) {
      synchronized (fListWsp) {
        String vWspCode = pEvent.getWspDefinition().getWspCode();
        for (Iterator vIt = fListWsp.iterator(); vIt.hasNext();) {
          IWspHandler vWspHandler = (IWspHandler)vIt.next();
          if (vWspHandler.getCode().equals(vWspCode)) {
            // Updated properties reload the existing handler in place instead of replacing it in
            // the list.
            vWspHandler.reload(pEvent.getWspDefinition());
            return;
          }
        }
      }
      return;
    }
  }


  @Override
  public void forceClientId(Integer pId) {
    // Affects only the current thread; dispatchExternalEvent on that thread stamps history entries
    // with this id.
    fForcedClientId.set(pId);
  }

  @Override
  public void dispatchExternalEvent(IWspExternalEvent pEvent) {
    // Each branch uses getWsp(code, false), so events for workspaces that are not loaded are
    // ignored instead of loading them.
    try {
      EventType:
      switch(pEvent.getWspEvtType()){
      case srcContentChanged:{
        IWspExternalEvent.ISrcChangeAdapter vEvt = pEvent.getAdapted(IWspExternalEvent.ISrcChangeAdapter.class);
        IHWorkspace vWsp = getWsp(vEvt.getWspCode(), false);
        if(vWsp != null) vWsp.refreshUri(vEvt.getChangedUri());
        break EventType;
      }
      case srcMetaChanged: {
        IWspExternalEvent.ISrcChangeAdapter vEvt = pEvent.getAdapted(IWspExternalEvent.ISrcChangeAdapter.class);
        IHWorkspace vWsp = getWsp(vEvt.getWspCode(), false);
        if(vWsp != null) {
          // Without a forced id, -1 is written as the client id.
          Integer vClientId = fForcedClientId.get();
          ((HWorkspaceFs)vWsp).fWspHistory.pushEntry(vEvt.getChangedUri(), vEvt.getUriEventType(), vClientId!=null ? vClientId.intValue() : -1);
        }
        break EventType;
      }
      case intraWspMoved: {
        IWspExternalEvent.ISrcMoveAdapter vEvt = pEvent.getAdapted(IWspExternalEvent.ISrcMoveAdapter.class);
        IHWorkspace vWsp = getWsp(vEvt.getWspCode(), false);
        if(vWsp != null) {
          ((HWorkspaceFs)vWsp).onExternalMove(vEvt.getSrcUriFrom(), vEvt.getSrcUriTo());
        }
        break EventType;
      }
      }
    } catch(Exception e) {
      // Failures are logged and not passed back to the caller.
      LogMgr.publishException(e);
    }
  }


  /**
   * Lors de l'ajout d'une ressource locale, on décharge les Wsp dont le WspType dépend de la ressource mise à jour.
   */
  @Override
  public boolean onLocalResUpdate(LocalResEventType pLocalResEventType, String pKey, String pLang, ScVersion pVersion) {
    // Returns true for every event type.
    switch (pLocalResEventType) {
    case startSession: {
      synchronized (fLoadWspTypeLock) {
        // Sessions stack: two startSession calls need two endSession calls before the counter is
        // back at 0.
        fLoadWspTypeLock.hIncreaseOne();
      }
      return true;
    }
    case endSession: {
      synchronized (fLoadWspTypeLock) {
        if (fLoadWspTypeLock.hGet() > 0.0) fLoadWspTypeLock.hDecreaseOne();
        // The counter never goes below zero, and an extra endSession leaves it at 0 and wakes the
        // waiting threads again.
        if (fLoadWspTypeLock.hGet() == 0.0) fLoadWspTypeLock.notifyAll();
      }
      return true;
    }
    case addedLocalRes: {
      // In shared mode each matching master is unloaded together with all of its slaves; otherwise
      // each matching handler is unloaded on its own.
      if(fSharedWspType){
        synchronized (fListWsp) {
        // Same lock order as onWspDefEvent: fListWsp first, then fListWspMaster.
        synchronized (fListWspMaster) {
          for (int k = 0; k < fListWspMaster.size(); k++) {
            IWspHandler vWspHandlerMaster = fListWspMaster.get(k);
            WspType vWspType = vWspHandlerMaster.getWspType();
            if (vWspType != null && xCheckIfResUsable(vWspType, pKey, pLang, pVersion)) {
              if(sTrace.isEnabled()) sTrace.publishDebug("WspHandlerMaster unloaded (updated res) : %s", vWspHandlerMaster.getCode());
              boolean vUnloaded = false;
              // The slave sweep restarts on ConcurrentModificationException until it completes;
              // slaves removed by an interrupted pass are already gone and are not visited again.
              while(!vUnloaded){
                try{
                  for(Iterator vIt  = fListWsp.iterator(); vIt.hasNext();){
                    WspHandlerSlave vWspSlave = (WspHandlerSlave)vIt.next();
                    if(vWspSlave.fWspMaster == vWspHandlerMaster){
                      if(sTrace.isEnabled()) sTrace.publishDebug("WspHandlerSlave unloaded (updated res) : %s", vWspSlave.getCode());
                      vWspSlave.unload();
                      vIt.remove();
                    }
                  }
                  vUnloaded = true;
                }catch(ConcurrentModificationException e){}
              }
              ((WspHandler)vWspHandlerMaster).unload();
              // The post-decrement keeps k on the element that moved into the freed slot: removing
              // index 2 sets k to 1, and the loop's k++ then checks the new index 2.
              fListWspMaster.remove(k--);
            }
          }
        }
        }
      }else{
        synchronized (fListWsp) {
          for (int k = 0; k < fListWsp.size(); k++) {
            IWspHandler vWspHandler = fListWsp.get(k);
            WspType vWspType = vWspHandler.getWspType();
            if (vWspType != null && xCheckIfResUsable(vWspType, pKey, pLang, pVersion)) {
              if(sTrace.isEnabled()) sTrace.publishDebug("WspHandler unloaded (updated res) : %s", vWspHandler.getCode());
              ((WspHandler)vWspHandler).unload();
              fListWsp.remove(k--);
            }
          }
        }
      }
    }
    }
    return true;
  }


  /**
   * True when the resource key and language match the type's update resource and pVersion lies
   * between the current version and a ceiling set by getLocalAutoUpdate, or when any option passes
   * the same test.
   */
  protected boolean xCheckIfResUsable(WspType pWspType, String pKey, String pLang, ScVersion pVersion) {
    if (pWspType.getWspUpdateRes() != null && pWspType.getWspUpdateRes().getKey().equals(pKey) && pLang.equals(pWspType.getLang())) {
      ScVersion vCurrentVersion = pWspType.getWspVersion();
      // The ceiling starts as a copy of the current version. "minor" resets it to the current
      // major and medium numbers, "medium" to the major only, and "major" or "always" leave it
      // undefined; any other value keeps it equal to the current version.
      ScVersion vMaxVersion = new ScVersion(vCurrentVersion.toString());
      if (pWspType.getLocalAutoUpdate().equals("minor")) {
        vMaxVersion.setVersion(vCurrentVersion.getMajorVersion(),vCurrentVersion.getMediumVersion());
      } else if (pWspType.getLocalAutoUpdate().equals("medium")) {
        vMaxVersion.setVersion(vCurrentVersion.getMajorVersion());
      } else if (pWspType.getLocalAutoUpdate().equals("major")) {
        vMaxVersion.setVersionUndefined();
      } else if (pWspType.getLocalAutoUpdate().equals("always")) {
        vMaxVersion.setVersionUndefined();
      }
      if (pVersion.isContainedIn(vMaxVersion, vCurrentVersion)) {
        return true;
      }
    }
    if (pWspType.getOptions() != null) {
      for (int i = 0; i < pWspType.getOptions().size(); i++) {
        // Each option goes through this same method, so nested options are searched depth first.
        WspOption vOpt = (WspOption)pWspType.getOptions().get(i);
        if (xCheckIfResUsable(vOpt, pKey, pLang, pVersion)) return true;
      }
    }
    return false;
  }
  

  /* (non-Javadoc)
   * @see eu.velvevo.commons.mem.IMemoryOwner#freeMemory(int)
   */
  @Override
  public long freeMemory(int pPriority) throws Exception {
    // Priorities below sFreeMem_minPriority free nothing.
    if(pPriority < sFreeMem_minPriority) return 0;
    // With the defaults (min priority 1, 86,400,000 and 600,000 ms), the integer step is
    // 85,800,000/9 = 9,533,333. Priority 10 gives an age of 600,000 ms, priority 5 gives 600,000 +
    // 5*9,533,333 = 48,266,665 ms, and priority 1 gives 86,399,997 ms.
    long vAge = sFreeMem_AgeForMaxPriority + ((sFreeMem_AgeForMinPriority - sFreeMem_AgeForMaxPriority)/(10-sFreeMem_minPriority))*(10-pPriority);
    long vThreshold = System.currentTimeMillis() - vAge;
    long vBytes = 0;
    try{
      ArrayList<WspHandler> vMastersToCheck = null;
      // fListWsp is walked under its lock. Removal goes through the iterator so this
      // walk itself stays valid.
      synchronized (fListWsp) {
      for(Iterator<IWspHandler> vIt = fListWsp.iterator(); vIt.hasNext();) {
        WspHandler vWspHandler = (WspHandler)vIt.next();
        if(vWspHandler != null) {
          // Handlers idle for longer than vAge are unloaded; the others are asked to free memory
          // inside their loaded workspace.
          if(vWspHandler.fLastUsed < vThreshold){
            WspHandler vWspMaster = (vWspHandler instanceof WspHandlerSlave) ? ((WspHandlerSlave)vWspHandler).fWspMaster : null;
            if(vWspMaster != null){
              // Each master is recorded once, compared by identity, and checked only after the
              // list lock is released.
              if(vMastersToCheck == null) vMastersToCheck = new ArrayList<>();
              boolean vFound = false;
              for(WspHandler vWspMasterToCheck : vMastersToCheck){
                if(vWspMasterToCheck == vWspMaster) {vFound = true; break;}
              }
              if(!vFound) vMastersToCheck.add(vWspMaster);
            }
            if(sTrace.isEnabled()) sTrace.publishDebug("WspHandler unloaded (free memory) : %s", vWspHandler.getCode());
            // The byte count is an estimate of 5000 per handler plus 500 per unloaded item, so a
            // handler that unloads 20 items counts as 15000.
            vBytes += 5000 + (500 * vWspHandler.unload());
            vIt.remove();
          }else{
            IHWorkspace vWsp = vWspHandler.getWspIfAvailable();
            if(vWsp != null && vWsp instanceof IMemoryOwner){
              vBytes += ((IMemoryOwner)vWsp).freeMemory(pPriority);
            }
          }
        }
      }
      }
      if(vMastersToCheck != null){
        for(WspHandler vWspMaster : vMastersToCheck){
          // Each item unloaded from an orphaned master counts as 10000 bytes; a master that still
          // has slaves returns 0.
          vBytes += 10000 * xCleanupWspMaster(vWspMaster);
        }
      }
    }catch(ConcurrentModificationException e){}
    catch(Exception e){
      LogMgr.publishException(e);
    }
    // A ConcurrentModificationException ends the pass early, but the bytes counted so far are
    // still returned.
    return vBytes;
  }

}
