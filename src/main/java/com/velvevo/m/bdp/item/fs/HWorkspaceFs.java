/*
 * An abstract workspace that serves items from a tree of source nodes and keeps one XItemCache per
 * item, indexed by uri and by id. Lookups go through the synchronized x* cache methods, which find
 * or create a cache and usually refresh it from its node before callers build items, item
 * definitions or pointer networks from it. Saves go to the cache and are committed at once or
 * handed to an XTransactionFs. Items whose type derives from the reserved system schemas are
 * turned into item types, services or extension points. Every change is pushed to the history, and
 * the fire methods notify both per-uri and all-item listeners.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHReqItNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemUpdatesListener;
import com.velvevo.m.bdp.item.UriEvent;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.wsp.src.search.SearchExecutorItem;
import com.velvevo.wsp.src.search.SearchExecutorWsp;

import eu.velvevo.commons.extpoints.ExtPointsSaxHandler;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.agt.AgtProviderWsp;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements the API of workspaces in order to load them directly from the
 * filesystem.
 */
public abstract class HWorkspaceFs implements IHWorkspace.IWorkspaceInternal, ISrcServer, ISearchAspect, IMemoryOwner {

  /**
   * Values of fStatusItemLoaded: NO means caches are made one by one on demand, WORKING is set
   * while hSetModeLoadAllItems walks the whole tree, and OK is set once that walk has finished;
   * refreshUri and xLoadAllItems only compare the status against NO.
   */
  public static int STATUS_ALL_ITEM_LOADED_NO = 1;
  public static int STATUS_ALL_ITEM_LOADED_WORKING = 2;
  public static int STATUS_ALL_ITEM_LOADED_OK = 3;

  /**
   * Reserved admin space; when a cached item's type derives from one of the three schema uris
   * built below, xUpdateWspModel registers it as an item type, parses it as services, or parses it
   * as extension points.
   */
  public static final String URI_ADMIN_SPACE = "/~system";
  public static final String URI_SS_OF_SS = URI_ADMIN_SPACE + "/root.ss.xml";
  public static final String URI_SS_OF_SVC = URI_ADMIN_SPACE + "/svc.ss.xml";
  public static final String URI_SS_OF_EXTPOINTS = URI_ADMIN_SPACE + "/extPoints.ss.xml";

  public static final String ATTR_REF_NAME_SSPARENT = "ssParent";

  /**
   * Supplies the workspace code and title, whether items are id aware, and an optional override
   * for private data folders.
   */
  protected IWspDefinition fWspDefinition = null;
  protected HRepositoryFsBase fRepos = null;
  /**
   * Root folder of transform cache files; xGetTransfCacheOfSpace resolves a space's subfolder
   * under it, and onRemoveSpace deletes that subfolder.
   */
  protected File fTransfCache = null;
  /**
   * Root of the private data nodes, mirrored by uri; getPrivateDataFolder and
   * xDeleteAllPrivateData resolve paths under it.
   */
  protected ISrcNode fPrivateData = null;

  // Access to the item caches should pass through synchronized methods, mainly : xGetItemCache or xGetOrCreateItemCache.
  protected boolean fCheckUpdateItems = true;
  /**
   * True while a transaction commits or rolls back (XTransactionFs), so item caches are not re-read from their
   * sources in the middle of it.
   */
  protected boolean fInUpdate = false;
  /**
   * Main cache index, keyed by the uri of the item's source node; every cache created in this
   * class is put here first.
   */
  protected Map<String, XItemCache> fItemsByUri = new HashMap<>(256);
  /**
   * Secondary index by item id; the removal paths (xRemoveItemFromCache, freeMemory, executeGC)
   * drop the id entry together with the uri entry so the two maps stay in step.
   */
  protected Map<String, XItemCache> fItemsById = new HashMap<>();
  /**
   * Root workspace node: findNodeByUri resolves from it, and permission checks fall back to it
   * when no node is given.
   */
  protected IWspSrc fWspSrcNode = null;
  /**
   * Content tree in which item nodes are searched by uri or by id when caches are created.
   */
  protected ISrcNode fSubSrcNode = null;
  /**
   * Registered item types keyed by the uri of their schema item; wUnload sets this to null.
   */
  protected HashMap<String, IItemType.IItemTypeInternal> fItemTypesByUri = null;
  /**
   * Per-uri listeners; guarded by synchronizing on this object itself rather than on the
   * workspace, so listener calls do not take the workspace lock.
   */
  protected CouplesObjectObject<String, IItemUpdatesListener> fItemUpdtListeners = new CouplesObjectObject<>(256);
  /**
   * Listeners for every item; the fire methods read them as a frozen list snapshot.
   */
  protected SecuredBag<IItemUpdatesListener> fAllItemsListeners = new SecuredBag<>();
  /**
   * Volatile so that hGetStatusItemLoaded can read it without the workspace lock.
   */
  protected volatile int fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
  protected ISrcNode fFolderGeneration = null;
  /**
   * Receives an entry for each update, removal, status change and move.
   */
  protected WspHistory fWspHistory = new WspHistory();
  /**
   * Set to false during an exhaustive load and to true during a single-uri refresh; both places
   * restore the prior value in a finally block.
   */
  protected boolean fFireDiscoveredItems = false;
  /**
   * Workspace-level and item-level executors, added by the constructor; listExecutors appends them
   * before those of the content tree.
   */
  protected List<ISearchExecutor> fSearchExecutors = new ArrayList<>(3);
  protected AgtProviderWsp fAgtProvider = new AgtProviderWsp(this);
  /**
   * Services by code, created lazily by cloneServices and set to null by wUnload.
   */
  protected Map<String, IWspService.IWspServiceInternal> fServices;
  /**
   * Flat list alternating a hook key and the list of hooks registered under that key.
   */
  protected List<Object> fHooks;

  /**
   * Volatile because it is created under the workspace lock but read without it in executeGC and
   * getExternalItemsMgr.
   */
  protected volatile ExternalItemsMgr fExternalItemsMgr = null;

  /**
   * Only stores its arguments and registers the two search executors; caches, types and services
   * are filled later.
   */
  public HWorkspaceFs(HRepositoryFsBase pRepository, IWspDefinition pWspDef) {
    fRepos = pRepository;
    fWspDefinition = pWspDef;
    fSearchExecutors.add(new SearchExecutorWsp(this));
    fSearchExecutors.add(new SearchExecutorItem(this));
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  synchronized public IItem hGetItem(String pUri) throws Exception {
    // xGetItemCache returns null when the uri is not a valid item uri or its node has no content;
    // otherwise a fresh item is built from the refreshed cache.
    XItemCache vCache = xGetItemCache(pUri);
    if (vCache != null) return vCache.hCreateItemFromCache();
    return null;
  }

  @Override
  synchronized public ItemDef hGetItemDef(String pUri) throws Exception {
    XItemCache vItemCache = xGetItemCache(pUri);
    if (vItemCache != null) return vItemCache.hCreateItemDefFromCache();
    return null;
  }

  /**
   * The request adds its pointers to the newly built net; the cast means pReqItNet must come from
   * hCreateReqItemNet.
   */
  @Override
  synchronized public HItemDefVersNet hGetItemDefVersNet(String pSrcUri, IHReqItNet pReqItNet) throws Exception {
    HItemDefVersNet vResult = null;
    XItemCache vItemCache = xGetItemCache(pSrcUri);
    if (vItemCache != null) {
      vResult = vItemCache.hCreateItemDefVersNetFromCache();
      ((HReqItNetBase) pReqItNet).xAddPointers(vResult, vItemCache);
    }
    return vResult;
  }

  /**
   * Walks the item network from pSrcUri depth first, using vIdToTreat as a stack, and returns each
   * reached item once, with the start item first. With pDepth 2, the start item is treated at
   * depth 1 and gets the requests' pointers; its targets are popped at depth 2, where 2 < 2 fails,
   * so the requests add no more pointers. A pDepth of 0 never stops the requests. Null is returned
   * only when the start uri has no cache.
   */
  @Override
  synchronized public List<HItemDefVersNet> hGetItemDefVersNetList(String pSrcUri, IHReqItNet[] pRequests, int pDepth) throws Exception {
    XItemCache vItemCache = xGetItemCache(pSrcUri);
    if (vItemCache != null) {
      List<HItemDefVersNet> vResults = new ArrayList<>();
      HItemDefVersNet vItNetCurrent = vItemCache.hCreateItemDefVersNetFromCache();
      vResults.add(vItNetCurrent);
      XItemCache vItemCacheCurrent = vItemCache;
      int vDepthCurrent = 0;
      // vIdToTreat holds the uris still to treat, vDepths their depths at the same positions
      ArrayList<String> vIdToTreat = new ArrayList<>(32);
      HIntArrayList vDepths = new HIntArrayList(32);

      // The depth taken from vDepths is the parent's depth; it is incremented here, so the start
      // item is at 1 and its direct targets are at 2.
      do {
        vDepthCurrent++;
        // Reuse code to do the request on current item
        if ((pDepth == 0) || (vDepthCurrent < pDepth)) {
          for (int i = 0; i < pRequests.length; i++) {
            ((HReqItNetBase) pRequests[i]).xAddPointers(vItNetCurrent, vItemCacheCurrent);
          }
        }

        // Populate vIdToTreat
        for (HItemDefVersNet.HPointer vPointer = vItNetCurrent.fFirstPointer; vPointer != null; vPointer = vPointer.fNextPointer) {
          // if vId exists within the result, no need to retreat it
          int vSize = vResults.size();
          // A target already in the results is skipped; i set to -1 is the 'found' flag tested
          // below, and the same flag is reused for the queue scan, so each uri is queued at most
          // once.
          int i = 0;
          for (; i < vSize; i++) {
            HItemDefVersNet vItNetAlreadyTreated = vResults.get(i);
            if (vItNetAlreadyTreated.getSrcUri().equals(vPointer.fUriDest)) {
              i = -1;
              break;
            }
          }
          // Both scans are linear, so the cost grows with results times queue length for each
          // pointer.
          if (i >= 0) {
            // In any case, no need to treat twice a same item
            i = 0;
            vSize = vIdToTreat.size();
            for (; i < vSize; i++) {
              String vUri = vIdToTreat.get(i);
              if (vUri.equals(vPointer.fUriDest)) {
                i = -1;
                break;
              }
            }
            if (i >= 0) {
              vIdToTreat.add(vPointer.fUriDest);
              vDepths.addInt(vDepthCurrent);
            }
          }
        }

        // Searching next item to treat
        vItemCacheCurrent = null;
        // Popping from the end gives depth-first order; queued uris that no longer resolve to a
        // cache are dropped, and the outer loop ends once the stack is empty without a cache being
        // found.
        while ((vIdToTreat.size() > 0) && (vItemCacheCurrent == null)) {
          vDepthCurrent = vDepths.removeInt(vDepths.size() - 1);
          vItemCacheCurrent = xGetItemCache(vIdToTreat.remove(vIdToTreat.size() - 1));
          if (vItemCacheCurrent != null) {
            vItNetCurrent = vItemCacheCurrent.hCreateItemDefVersNetFromCache();
            vResults.add(vItNetCurrent);
          }
        }

      } while (vItemCacheCurrent != null);

      return vResults;
    } else
      return null;
  }

  /**
   * Builds a detached Item bound to this workspace without creating or touching any cache.
   */
  @Override
  public IItem createItem(IItemType pType, String pUri, String pSrcId) {
    Item vItem = new Item(this, pUri, pSrcId);
    vItem.setItemType(pType);
    return vItem;
  }

  /**
   * The cache key is the sub-item id, a space and the transform query string, or the query string
   * alone when there is no sub-item (for example "sub1 " followed by the query string). pSrcItem
   * must be a WspSrcNodeItem because of the cast.
   */
  @Override
  synchronized public IFacetCache getFacetCache(IWspSrc pSrcItem, String pIdSubItem, HTransformParams pFacetParams) throws Exception {
    XItemCache vItem = ((WspSrcNodeItem) pSrcItem).xGetItemCacheData().getItemCache();
    if (vItem != null) {
      TransfCacheMgr vCacheMgr = vItem.xGetCacheMgr();
      String vKeyCache = pIdSubItem != null ? pIdSubItem + ' ' + pFacetParams.hGetQueryStringFromThis() : pFacetParams.hGetQueryStringFromThis();
      TransfCacheMgr.CacheDef vCacheDef = vCacheMgr.getCacheDef(vKeyCache);
      FacetCache vFacetCache = new FacetCache(vCacheMgr, vItem, vCacheDef);
      return vFacetCache;
    }
    return null;
  }

  /**
   * With true, returns at once when a full load has already finished; otherwise the status is
   * WORKING during xLoadAllItems and OK after it. A failure resets the status to NO and is
   * rethrown. Discovered-item firing is turned off for the walk and restored afterwards. With
   * false, only the status goes back to NO, and caches already loaded stay in memory.
   */
  synchronized public void hSetModeLoadAllItems(boolean pModeLoadedItemExhaustive) throws Exception {
    if (pModeLoadedItemExhaustive) {
      if (fStatusItemLoaded == STATUS_ALL_ITEM_LOADED_OK) return;
      boolean vOld = fFireDiscoveredItems;
      try {
        fFireDiscoveredItems = false;
        fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_WORKING;
        xLoadAllItems("");
        fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_OK;
      } catch (Exception e) {
        fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
        throw e;
      } finally {
        fFireDiscoveredItems = vOld;
      }
    } else {
      fStatusItemLoaded = STATUS_ALL_ITEM_LOADED_NO;
    }
  }

  @Override
  synchronized public void hSaveItem(IItem pItem, IHTransaction pTransaction, int pClientId) throws Exception {
    // The cache is created without refresh, taking its id from the node, so the save does not
    // first re-read the source; an invalid uri gives null and the exception below.
    XItemCache vItemCache = xGetOrCreateItemCache(pItem.getSrcUri(), false);
    if (vItemCache == null) throw new Exception("item uri '" + pItem.getSrcUri() + "' is not allowed.");

    vItemCache.hSaveInCache(pItem, true, pClientId);
    // Without a transaction the item is committed at once; otherwise the commit is deferred to the
    // XTransactionFs, which must come from hTransactionOpen.
    if (pTransaction == null) {
      vItemCache.hCommit(pItem);
    } else
      ((XTransactionFs) pTransaction).addItemToCommit(vItemCache, pItem);
  }

  // ------------------ SRC ITEMS / INCLUDES / PHYSICAL STORAGE ------------------

  @Override
  public ISrcServer getPrivateDataFolder(String pSrcUri) throws Exception {
    // A folder from the workspace definition takes precedence over the lookups below.
    ISrcServer vFolderFromProvider = getWspDefinition().getPrivateDataFolder(pSrcUri);
    if (vFolderFromProvider != null) return vFolderFromProvider;
    ISrcNode vPrivFolder;
    // An item maps to the private node with the same uri, a resource to the node of its item, and
    // any other node, such as a space or the workspace, to the ".priv" child of its node.
    switch (WspSrcUtil.getWspNodeType(pSrcUri)) {
      case item: {
        vPrivFolder = fPrivateData.findNodeByUri(pSrcUri);
        break;
      }
      case resource: {
        vPrivFolder = fPrivateData.findNodeByUri(WspSrcUtil.extractItemUri(pSrcUri));
        break;
      }
      default: {
        vPrivFolder = fPrivateData.findNodeByUri(pSrcUri).findNodeChild(".priv");
      }
    }
    IUser vUser = ThreadUser.getUser();
    // A signed-in, non-anonymous user gets a subfolder named after the account, so private data is
    // kept per user; anonymous users or threads without a user share the base folder.
    if (vUser != null && !vUser.isAnonymous()) {
      vPrivFolder = vPrivFolder.findNodeChild(vUser.getAccount());
    }
    return SrcFeatureRelocate.relocateAsRoot(vPrivFolder);
  }

  @Override
  public IItemType hGetItemType(String pUriSs) {
    return fItemTypesByUri.get(pUriSs);
  }

  @Override
  public Iterator hGetItemTypes() throws Exception {
    return fItemTypesByUri.values().iterator();
  }

  /**
   * The transaction only collects items to commit; the commit and rollback below cast back to
   * XTransactionFs, so they accept only transactions opened here.
   */
  @Override
  public IHTransaction hTransactionOpen() throws Exception {
    return new XTransactionFs(this);
  }

  @Override
  public void hTransactionCommit(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hCommit();
  }

  @Override
  public void hTransactionRollback(IHTransaction pTransaction) throws Exception {
    ((XTransactionFs) pTransaction).hRollback();
  }

  @Override
  public void addItemUpdatesListener(String pIdItem, IItemUpdatesListener pListener) {
    // Adding the same uri and listener pair twice keeps a single entry; per-uri listeners are
    // dropped automatically after they receive a removal event.
    synchronized (fItemUpdtListeners) {
      fItemUpdtListeners.addCoupleIfNotExist(pIdItem, pListener);
    }
  }

  @Override
  public void removeItemUpdatesListener(String pUriItem, IItemUpdatesListener pListener) {
    synchronized (fItemUpdtListeners) {
      fItemUpdtListeners.removeByKeyAndValue(pUriItem, pListener);
    }
  }

  @Override
  public void addItemUpdatesListener(IItemUpdatesListener pListener) {
    fAllItemsListeners.add(pListener);
  }

  @Override
  public void removeItemUpdatesListener(IItemUpdatesListener pListener) {
    fAllItemsListeners.remove(pListener);
  }

  public int hGetStatusItemLoaded() {
    return fStatusItemLoaded;
  }

  @Override
  public IRepository hGetRepository() {
    return fRepos;
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspDefinition.getWspCode();
  }

  @Override
  public String hGetTitleWorkspace() throws Exception {
    return fWspDefinition.getWspTitle();
  }

  @Override
  public String hGetDescriptionWorkspace() throws Exception {
    return null;
  }

  @Override
  public ISrcNode hGetFolderGeneration() {
    return fFolderGeneration;
  }

  @Override
  public ISrcNode hGetFolderSource() {
    return fSubSrcNode;
  }

  @Override
  synchronized public void refreshUri(String pUri) throws Exception {
    // A resource uri is reduced to its item uri and then falls through into the item case.
    switch (WspSrcUtil.getWspNodeType(pUri)) {
      case resource:
        pUri = WspSrcUtil.extractItemUri(pUri);
      case item:
        boolean vOld = fFireDiscoveredItems;
        try {
          fFireDiscoveredItems = true;
          // An item already in memory is refreshed; otherwise xGetItemCache creates a cache only
          // if the node has content. Discovered-item firing is on only for this step.
          XItemCache vItemCache = xGetItemCacheIfInMem(pUri);
          if (vItemCache != null) {
            vItemCache.refresh(false);
          } else {
            xGetItemCache(pUri);
          }
        } finally {
          fFireDiscoveredItems = vOld;
        }
        break;
      case space:
      case wsp:
        ISrcNode vNode = findNodeByUri(pUri);
        // A negative content status means the folder is gone, so every cached item under it is
        // treated as removed.
        if (vNode.getContentStatus() < 0) {
          /* Dossier Supprimé */
          onRemoveSpace((IWspSrc) vNode, -1);
        } else {
          /* Dossier créé ou mis à jour */
          if (hGetStatusItemLoaded() != STATUS_ALL_ITEM_LOADED_NO) {
            xLoadAllItems(pUri);
          } else {
            String vUri = vNode.getSrcUri();
            for (XItemCache vItemCache : fItemsByUri.values()) {
              if (SrcFeatureUris.isAncestor(vUri, vItemCache.getUri())) {
                vItemCache.refresh(false);
              }
            }
          }
          fWspHistory.pushEntry(pUri, UriEventType.TYPE_EVENT_UPDT, -1);
        }
        break;
    }

  }

  @Override
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pRenamingPlan, ISrcNode pSrc) throws Exception {
    // Status -1 gives null; only status 1 opens a stream, so item type identification otherwise
    // works from the uri alone. Null is also returned when no type or rename module is found.
    int vStatus = pSrc.getContentStatus();
    if (vStatus == -1) return null;
    InputStream vInputStream = vStatus == 1 ? pSrc.newInputStream(false) : null;
    HStreamHandler vStream = vInputStream != null ? new HStreamHandler(vInputStream) : null;
    IItemType vItemType = HTreatIdentif.findItemType(this, pSrc.getSrcUri(), null, vStream);
    if (vItemType == null) {
      return null;
    } else {
      IHModuleRename vRenameModule = vItemType.getModuleRename();
      if (vRenameModule == null) {
        return null;
      }
      return vRenameModule.renameStream(pRenamingPlan, pSrc, pSrc);
    }
  }

  @Override
  public IWspSrc findNodeByUri(String pUri) {
    // A null or empty uri means the workspace root; any other uri must be absolute, that is, start
    // with '/'.
    if (pUri == null || pUri.length() == 0) return fWspSrcNode;
    if (pUri.charAt(0) != '/') throw new ScException("Uri not well formed : " + pUri);
    return (IWspSrc) fWspSrcNode.findNodeByUri(pUri);
  }

  @Override
  public void listExecutors(List<ISearchExecutor> pListToAppend) throws Exception {
    pListToAppend.addAll(fSearchExecutors);
    // then those of the workspace's content (a database workspace's, see OdbWspDefinition)
    ISearchAspect vContentSearch = fSubSrcNode != null ? fSubSrcNode.getAspect(ISearchAspect.TYPE) : null;
    if (vContentSearch != null) vContentSearch.listExecutors(pListToAppend);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return findNodeByUri(pUri);
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // Aspect definitions are compared by identity; the workspace serves as both its own source
    // server and its own search aspect.
    if (pDefinition == ISrcServer.TYPE) return this;
    if (pDefinition == ISearchAspect.TYPE) return this;
    return null;
  }

  @SuppressWarnings("rawtypes")
  @Override
  final public IHReqItNet hCreateReqItemNet(Class pInterface) throws Exception {
    // Only the base request interface is supported; any other class gives null.
    if (pInterface == IHReqItNetBase.class) return new HReqItNetBase();
    return null;
  }

  @Override
  public IHContentAccess hGetContentAccess() throws Exception {
    return fRepos.fContentAccess;
  }

  @Override
  public String toString() {
    // A failure to read the title is ignored, and the code-only form is returned instead, for
    // example <workspace code="abc"/>.
    String vTitle = null;
    try {
      vTitle = hGetTitleWorkspace();
    } catch (Exception e) {
      // ignore
    }
    if (vTitle != null) {
      return "<workspace code=\"" + hGetCodeWorkspace() + "\" title=\"" + vTitle + "\"/>";
    } else {
      return "<workspace code=\"" + hGetCodeWorkspace() + "\"/>";
    }
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    int vItemCachesRemoved = 0;
    // Temporary caches are collected only at the minimum priority; a priority below 9 stops there.
    // The return value counts 250 for each removed cache, so 4 removed caches give 1000.
    if (pPriority == HRepositoryFs2.sFreeMem_minPriority) vItemCachesRemoved = executeGC();
    if (pPriority < 9) return vItemCachesRemoved * 250;
    synchronized (this) {
      for (Iterator<XItemCache> vIt = fItemsByUri.values().iterator(); vIt.hasNext();) {
        XItemCache vCacheItem = vIt.next();
        // At priority 9 and above, caches with status -1 that have no pointers and no loaded data
        // are also dropped from both indexes. Their status is set to STATUS_INTERNAL_REMOVED so
        // that objects still holding them can tell.
        if (vCacheItem.fStatusItem == -1 && vCacheItem.fFirstPointer == null && vCacheItem.getDatasIfExist() == null) {
          vIt.remove();
          if (vCacheItem.fId != null) fItemsById.remove(vCacheItem.fId);
          vCacheItem.fStatusItem = XItemCache.STATUS_INTERNAL_REMOVED;
          vItemCachesRemoved++;
        }
      }
    }
    return vItemCachesRemoved * 250;
  }

  @Override
  public int executeGC() {
    int vResult = 0;
    // Read once into a local, because the field is volatile and may be set concurrently; the
    // external manager's count is added to the count of temporary caches removed below.
    ExternalItemsMgr vExternalItemsMgr = fExternalItemsMgr;
    if (vExternalItemsMgr != null) {
      vResult = vExternalItemsMgr.executeGc();
    }
    synchronized (this) {
      for (Iterator<XItemCache> vIt = fItemsByUri.values().iterator(); vIt.hasNext();) {
        XItemCache vCacheItem = vIt.next();
        if (vCacheItem.isTmpItem()) {
          vIt.remove();
          if (vCacheItem.fId != null) fItemsById.remove(vCacheItem.fId);
          vCacheItem.fStatusItem = XItemCache.STATUS_INTERNAL_REMOVED;
          vResult++;
        }
      }
    }
    return vResult;
  }

  public ExternalItemsMgr getExternalItemsMgr() {
    return fExternalItemsMgr;
  }

  /**
   * Must run under the workspace lock, as the assert checks, so two threads cannot create two
   * managers; creating one also makes the repository start its GC thread.
   */
  protected ExternalItemsMgr xGetOrCreateExternalItemsMgr() {
    assert Thread.holdsLock(this);
    if (fExternalItemsMgr == null) {
      fExternalItemsMgr = new ExternalItemsMgr(this);
      fRepos.ensureGCThreadRunning();
    }
    return fExternalItemsMgr;
  }

  @Override
  public AgtProviderWsp getAgtProvider() {
    return fAgtProvider;
  }

  @Override
  public IHWorkspace getWspMaster() {
    return this;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  synchronized public void forceUpdateDbFields() throws Exception {
    // Loads every item first so the id index holds caches for the whole workspace before the loop.
    hSetModeLoadAllItems(true);
    for (XItemCache vItem : fItemsById.values()) {
      try {
        // Only items whose content node has a fields updater are updated; between start and end
        // the update-item hooks run with the wspTypeUpdate origin, then the links are saved by the
        // type's save module, or the item object itself is stored when the item has no type.
        IFieldsUpdaterAspect vFieldsUpdater = vItem.getDatas().getWspSrcNodeItem().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
        if (vFieldsUpdater != null) {
          vFieldsUpdater.startUpdateFields();
          try {
            IItem vPublicItem = vItem.hCreateItemFromCache();
            List<IUpdateItemHook> vHooks = (List<IUpdateItemHook>) (List) getHooks(IUpdateItemHook.class);
            if (vHooks != null) {
              for (IUpdateItemHook vHook : vHooks) {
                vHook.onBeforeUpdateItem(vPublicItem, IUpdateItemHook.UpdateOrigin.wspTypeUpdate);
              }
            }
            IItemType vItemType = vItem.getItemType();
            if (vItemType != null) {
              vItemType.getModuleSave().saveLinks(vPublicItem, true);
            } else {
              vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, vPublicItem);
            }
          } catch (Throwable e) {
            vFieldsUpdater.cancelUpdateFields();
            throw TunneledException.wrap(e);
          }
          vFieldsUpdater.endUpdateFields();
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Update Db fields failed for " + vItem.getUri() + " (" + vItem.getId() + ")");
      }
    }
  }

  /**
   * Item types are removed one by one, and a failure of one is logged without stopping the others;
   * an exception from unloadService ends the service loop and is logged. The finally block nulls
   * both maps, so getService returns null afterwards.
   */
  public void wUnload() {
    try {
      if (fItemTypesByUri != null) {
        for (IItemType.IItemTypeInternal vItemType : fItemTypesByUri.values()) {
          try {
            vItemType.removeType();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
      if (fServices != null) {
        for (IWspService.IWspServiceInternal vSvc : fServices.values()) {
          vSvc.unloadService();
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    } finally {
      fItemTypesByUri = null;
      fServices = null;
    }

  }

  @Override
  public IWspService getService(String pSvcCode) {
    // Null both before any service has been cloned and after wUnload.
    if (fServices == null) return null;
    return fServices.get(pSvcCode);
  }

  @Override
  public void checkPermission(IPermission pPerm, ISrcAspectable pSrc) throws ScSecurityError {
    assert pPerm.assertApplyOn(ISrcNode.PERM_APPLY_ON);
    // Super admins pass; for others the extension points check the roles of the node, or of the
    // workspace root when pSrc is null.
    if (ThreadUser.getUser().isSuperAdmin()) return; // Les superAdmin n'ont pas de limite
    getExtPoints().checkPermission(//
        pPerm//
        , SrcFeatureRoles.getRoles(pSrc == null ? fWspSrcNode : pSrc)//
    );
  }

  @Override
  public Boolean hasPermission(IPermission pPerm, ISrcAspectable pSrc) {
    assert pPerm.assertApplyOn(ISrcNode.PERM_APPLY_ON);
    if (ThreadUser.getUser().isSuperAdmin()) return Boolean.TRUE; // Les superAdmin n'ont pas de limite
    ISrcAspectable vNode = pSrc == null ? fWspSrcNode : pSrc;
    // Unlike checkPermission, this answers rather than throws, and also passes the node's allowed
    // rights.
    return getExtPoints().hasPermission(pPerm, SrcFeatureRoles.getRoles(vNode), SrcFeatureRights.getAllowedRights(vNode));
  }

  /**
   * The type's own services are cloned first, then those of each option, recursively, so an option
   * can override a service that its type already defined.
   */
  protected void cloneServicesFromWspType(String pAnchor, WspType pWspType) {
    cloneServices(pAnchor, pWspType.getWspServices());
    List<WspOption> vOptions = pWspType.getOptions();
    if (vOptions != null) for (WspOption vWspOption : vOptions) {
      cloneServicesFromWspType(pAnchor, vWspOption);
    }
  }

  protected void cloneServices(String pAnchor, Collection<IWspService.IWspServiceInternal> pSvcs) {
    if (pSvcs != null) {
      if (fServices == null) fServices = new HashMap<>();
      for (IWspService.IWspServiceInternal vWspService : pSvcs) {
        String vSvcCode = vWspService.getSvcCode();
        IWspService.IWspServiceInternal vSvc = fServices.get(vSvcCode);
        // A new code gets a clone initialised with the anchor and this workspace; an existing code
        // is offered to overrideService and replaced only by a different, non-null result.
        if (vSvc == null) {
          fServices.put(vSvcCode, vWspService.cloneAndInitService(pAnchor, this));
        } else {
          IWspService.IWspServiceInternal vNewSvc = vWspService.overrideService(vSvc);
          if (vNewSvc != null && vNewSvc != vSvc) {
            fServices.put(vSvcCode, vNewSvc);
          }
        }
      }
    }
  }

  /**
   * All services are initialised and linked before any one starts, so each can link to the others
   * before any of them runs.
   */
  protected void initServices() throws Exception {
    if (fServices != null) {
      for (IWspService.IWspServiceInternal vSvc : fServices.values()) {
        vSvc.initAndLinkServices();
      }
      for (IWspService.IWspServiceInternal vSvc : fServices.values()) {
        vSvc.startService();
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void registerHook(Object pHookKey, Object pHook) {
    if (fHooks == null) {
      fHooks = new ArrayList<>(3);
    }
    // On cherche si on a déjà enregistré un hook pour la clé
    for (int i = 0; i < fHooks.size(); i += 2) {
      if (fHooks.get(i) == pHookKey) {
        ((List<Object>) fHooks.get(i + 1)).add(pHook);
        return;
      }
    }
    // On a rien trouvé, on écrit une nouvelle entry
    fHooks.add(pHookKey);
    List<Object> vHooksList = new ArrayList<>(3);
    vHooksList.add(pHook);
    fHooks.add(vHooksList);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Object> getHooks(Object pHookKey) {
    if (fHooks != null) {
      for (int i = 0; i < fHooks.size(); i += 2) {
        if (fHooks.get(i) == pHookKey) {
          return (List<Object>) fHooks.get(i + 1);
        }
      }
    }
    return null;
  }

  /**
   * Held under the workspace lock: every live cache (status above -1) under the space is marked
   * removed, then the space's private data and its transform cache files are deleted.
   */
  protected void onRemoveSpace(IWspSrc pSrc, int pClientId) throws Exception {
    synchronized (this) {
      String vUri = pSrc.getSrcUri();
      fWspHistory.pushEntry(vUri, UriEventType.TYPE_EVENT_RM, pClientId);
      for (XItemCache vItemCache : fItemsByUri.values()) {
        if ((vItemCache.fStatusItem > -1) && SrcFeatureUris.isAncestor(vUri, vItemCache.getUri())) {
          vItemCache.xOnRemovedItem(false, pClientId);
        }
      }
      xDeleteAllPrivateData(vUri);
      XItemCache.deleteFiles(new File(fTransfCache, vUri)); // Remove tmp files
    }
  }

  // --------------- WORKSPACE INTERNALS --------------------
  protected XItemCache xGetItemCache(String pUri) throws Exception {
    assert Thread.holdsLock(this);
    XItemCache vResult = fItemsByUri.get(pUri);
    if (vResult == null) {
      if (HQCode.hValidUriItem(pUri, true) != 0) return null;
      ISrcNode vSrcNode = fSubSrcNode.findNodeByUri(pUri);
      if (vSrcNode.getContentStatus() != -1) {
        vResult = new XItemCache(this, vSrcNode);
        fItemsByUri.put(vSrcNode.getSrcUri(), vResult);
        vResult.refresh(true);
      }
    } else {
      vResult.refresh(true);
    }
    return vResult;
  }

  /**
   * Looks up memory only: no cache is created and nothing is refreshed.
   */
  protected XItemCache xGetItemCacheIfInMem(String pUri) {
    assert Thread.holdsLock(this);
    return fItemsByUri.get(pUri);
  }

  protected XItemCache xGetItemCacheByIdIfInMem(String pId) {
    assert Thread.holdsLock(this);
    return fItemsById.get(pId);
  }

  /**
   * Gives null when the workspace is not id aware. When the node found by id carries a different
   * id, the search restarts with that id. When a refresh changes or clears the cached id, the
   * lookup is repeated so the caller gets the cache that now owns pSrcId. Without refresh, the id
   * is set directly on the new cache.
   */
  protected XItemCache xGetOrCreateItemCacheById(String pSrcId, boolean pRefresh) {
    assert Thread.holdsLock(this);
    if (!fWspDefinition.isIdAware()) return null;
    XItemCache vResult = fItemsById.get(pSrcId);
    if (vResult == null) {
      ISrcNode vSrcNode = SrcFeatureIds.findNodeById(fSubSrcNode, pSrcId);
      if (vSrcNode != null && WspSrcUtil.getWspNodeType(vSrcNode.getSrcUri()) == IWspSrc.WspNodeType.item) {
        String vSrcId = SrcFeatureIds.getSrcId(vSrcNode);
        if (vSrcId != null && vSrcId.equals(pSrcId)) {
          vResult = new XItemCache(this, vSrcNode);
          fItemsByUri.put(vSrcNode.getSrcUri(), vResult);
          if (!pRefresh) vResult.setId(vSrcId);
        } else if (vSrcId != null) { // Le noeud trouvé porte un autre id : on cherche avec celui-ci
          return xGetOrCreateItemCacheById(vSrcId, pRefresh);
        }
      }
    }
    if (pRefresh && vResult != null) {
      String vId = vResult.fId;
      vResult.refresh(true);
      if (vId != null && (vResult.fId == null || !vResult.fId.equals(vId))) return xGetOrCreateItemCacheById(pSrcId, pRefresh);
    }
    return vResult;
  }

  /**
   * Returns null for a node that is not an item; unlike the uri variant, the cache is refreshed on
   * every call.
   */
  protected XItemCache xGetOrCreateItemCache(ISrcNode pSubSrcNode) {
    assert Thread.holdsLock(this);
    XItemCache vResult = fItemsByUri.get(pSubSrcNode.getSrcUri());
    if (vResult == null) {
      if (WspSrcUtil.getWspNodeType(pSubSrcNode.getSrcUri()) != IWspSrc.WspNodeType.item) return null;
      vResult = new XItemCache(this, pSubSrcNode);
      fItemsByUri.put(pSubSrcNode.getSrcUri(), vResult);
    }
    vResult.refresh(true);
    return vResult;
  }

  /**
   * An invalid uri is logged and gives null. Unlike xGetItemCache, a cache is created even if the
   * node has no content, which hSaveItem needs for new items. Without refresh, the id is read from
   * the node.
   */
  protected XItemCache xGetOrCreateItemCache(String pUri, boolean pRefresh) {
    assert Thread.holdsLock(this);
    XItemCache vResult = fItemsByUri.get(pUri);
    if (vResult == null) {
      if (HQCode.hValidUriItem(pUri, true) != 0) {
        LogMgr.publishException("Invalid uri : " + pUri);
        return null;
      }
      ISrcNode vSrcNode = fSubSrcNode.findNodeByUri(pUri);
      vResult = new XItemCache(this, vSrcNode);
      fItemsByUri.put(vSrcNode.getSrcUri(), vResult);
      if (!pRefresh) vResult.setId(vSrcNode);
    }
    if (pRefresh) vResult.refresh(true);
    return vResult;
  }

  /**
   * Removes the cache by its stored uri and id; the cache's own status is left unchanged.
   */
  protected void xRemoveItemFromCache(XItemCache pItemCache) {
    assert Thread.holdsLock(this);
    fItemsByUri.remove(pItemCache.fUri);
    if (pItemCache.fId != null) fItemsById.remove(pItemCache.fId);
  }

  /**
   * Updates the workspace model from a changed cache: an item whose type derives from the schema
   * of schemas becomes an item type, and other items are checked in turn against the services
   * schema and then the extension points schema. Each step wraps its errors with the item's uri.
   */
  protected void xUpdateWspModel(XItemCache pItemCache) throws Exception {
    IItemType vNewItemType = pItemCache.getItemType();
    try {
      IItemType.IItemTypeInternal vPreviousItemType = (IItemType.IItemTypeInternal) hGetItemType(pItemCache.getUri());
      boolean vWillBeItemType = vNewItemType != null ? vNewItemType.isTypeDerivedFrom(URI_SS_OF_SS) : false;

      // Three cases: no longer a schema (remove the type), a new schema (register it), or a
      // changed schema (replace it and reset the types derived from the old one).
      if (vPreviousItemType != null || vWillBeItemType) {
        // Cas 1: le type n'est plus enregistré
        if (vPreviousItemType != null && !vWillBeItemType) {
          xRemoveItemTypeFromMem(vPreviousItemType);
        }
        // Cas 2: le type est enregistré.
        else if (vPreviousItemType == null && vWillBeItemType) {
          // Cas 2.a : le SS est nouveau
          ItemType vItemType = new ItemType(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.getUri()));
          fItemTypesByUri.put(vItemType.getItemHolder().getSrcUri(), vItemType);
        } else {
          // Cas 2.b : le SS a été modifié
          ItemType vNew = new ItemType(this, pItemCache.hCreateItemFromCache(), xGetContentOverlay(pItemCache.getUri()));
          fItemTypesByUri.put(vNew.getItemHolder().getSrcUri(), vNew);
          // vNew is excluded so the type just built is not reset straight away.
          for (IItemType.IItemTypeInternal vItemType : fItemTypesByUri.values()) {
            if (vItemType.isTypeDerivedFrom(vPreviousItemType.getItemHolder().getSrcUri()) && vItemType != vNew) vItemType.resetType();
          }
        }
      }
      // A schema item is not also checked as a services or extension points source.
      if (vWillBeItemType) return;
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Loading SS failed : " + pItemCache.getUri());
    }
    try { // Le ss des services du workspace
      boolean vIsSvc = vNewItemType != null ? vNewItemType.isTypeDerivedFrom(URI_SS_OF_SVC) : false;
      if (vIsSvc) {
        SvcsContentHandler vHandler = new SvcsContentHandler(this, fRepos.getWspServiceLoaders());
        // Readers come from a shared pool and are given back in the finally block even when
        // parsing fails; a missing stream is reported as an error rather than treated as empty.
        XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          vHandler.initSaxHandlerForRoot(vReader);
          InputStream vWspTypeIn = pItemCache.getSource().newInputStream(false);
          if (vWspTypeIn == null) throw LogMgr.newException("Svc not found : " + pItemCache.getSource());
          vReader.parse(new InputSource(vWspTypeIn));
        } finally {
          PoolXmlReader.singleton().freeXmlReader(vReader);
        }
        return;
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Loading workspace svc failed : " + pItemCache.getUri());
    }
    try { // Le ss des extPoints du workspace
      boolean vIsExtPoints = vNewItemType != null ? vNewItemType.isTypeDerivedFrom(URI_SS_OF_EXTPOINTS) : false;
      if (vIsExtPoints) {
        // The parsed definitions are added to this workspace's extension points, which the
        // permission checks use.
        ExtPointsSaxHandler vHandler = new ExtPointsSaxHandler(getExtPoints());
        XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          vHandler.initSaxHandlerForRoot(vReader);
          InputStream vWspTypeIn = pItemCache.getSource().newInputStream(false);
          if (vWspTypeIn == null) throw LogMgr.newException("Svc not found : " + pItemCache.getSource());
          vReader.parse(new InputSource(vWspTypeIn));
        } finally {
          PoolXmlReader.singleton().freeXmlReader(vReader);
        }
        return;
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Loading workspace svc failed : " + pItemCache.getUri());
    }

  }

  /**
   * Returns no content overlay in this class; its result is passed to each new ItemType.
   */
  protected String[] xGetContentOverlay(String pSsUri) {
    return null;
  }

  /**
   * Derived types are reset while the old type is still registered, and only then is it
   * unregistered and removed.
   */
  protected void xRemoveItemTypeFromMem(IItemType.IItemTypeInternal pOldItemType) throws Exception {
    for (IItemType.IItemTypeInternal vElem : fItemTypesByUri.values()) {
      if (pOldItemType != vElem && vElem.isTypeDerivedFrom(pOldItemType.getItemHolder().getSrcUri())) vElem.resetType();
    }
    fItemTypesByUri.remove(pOldItemType.getItemHolder().getSrcUri());
    pOldItemType.removeType();
  }

  protected File xGetTransfCacheOfSpace(String pSpace) {
    return new File(fTransfCache, pSpace);
  }

  /**
   * Pushes a history entry, then snapshots the listeners; an event is built only if someone
   * listens. All-item listeners are called first. Each per-uri listener is unregistered before it
   * is called, so it hears about the removal once. Listener exceptions are logged and never reach
   * the caller.
   */
  protected void xFireEventItemRemoved(XItemCache pItemCache, IHTransaction pTrans, int pClientId) {
    fWspHistory.pushEntry(pItemCache.getUri(), UriEventType.TYPE_EVENT_RM, pClientId);

    Object[] vListeners = null;
    String vUri = pItemCache.fUri;

    synchronized (fItemUpdtListeners) {
      vListeners = fItemUpdtListeners.getValuesByKey(vUri);
    }

    List<IItemUpdatesListener> vAllItemsListeners = fAllItemsListeners.asFrozenList();

    if ((vListeners != null) || (vAllItemsListeners.size() > 0)) {
      UriEvent vEvent = new UriEvent(this, vUri, pItemCache.fId, UriEventType.TYPE_EVENT_RM, pClientId);
      for (IItemUpdatesListener vListener : vAllItemsListeners) {
        try {
          vListener.itemUpdated(vEvent);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      if (vListeners != null) for (int i = 0; i < vListeners.length; i++) {
        try {
          synchronized (fItemUpdtListeners) {
            fItemUpdtListeners.removeByKeyAndValue(vUri, (IItemUpdatesListener) vListeners[i]);
          }
          ((IItemUpdatesListener) vListeners[i]).itemUpdated(vEvent);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Same order as the removal event, but per-uri listeners stay registered after being notified.
   */
  protected void xFireEventItemUpdated(IItem pItem, IHTransaction pTrans, int pClientId) {
    fWspHistory.pushEntry(pItem.getSrcUri(), UriEventType.TYPE_EVENT_UPDT, pClientId);

    Object[] vListeners = null;
    synchronized (fItemUpdtListeners) {
      vListeners = fItemUpdtListeners.getValuesByKey(pItem.getSrcUri());
    }

    List<IItemUpdatesListener> vAllItemsListeners = fAllItemsListeners.asFrozenList();

    if ((vListeners != null) || (vAllItemsListeners.size() > 0)) {
      UriEvent vEvent = new UriEvent(this, pItem, UriEventType.TYPE_EVENT_UPDT, pClientId);
      for (IItemUpdatesListener vListener : vAllItemsListeners) {
        try {
          vListener.itemUpdated(vEvent);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      if (vListeners != null) for (int i = 0; i < vListeners.length; i++) {
        try {
          ((IItemUpdatesListener) vListeners[i]).itemUpdated(vEvent);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * A status change is only recorded in the history; no listener is notified.
   */
  protected void xFireEventItemStatus(XItemCache pItemCache) {
    fWspHistory.pushEntry(pItemCache.getUri(), UriEventType.TYPE_EVENT_ST, -1);

  }

  /**
   * A move is recorded as a removal at the old uri followed by an update at the new one.
   */
  protected void xFireEventMoveSpace(String pFromSrcUri, String pToSrcUri, int pClientId) throws Exception {
    fWspHistory.pushEntry(pFromSrcUri, UriEventType.TYPE_EVENT_RM, pClientId);
    fWspHistory.pushEntry(pToSrcUri, UriEventType.TYPE_EVENT_UPDT, pClientId);
  }

  /**
   * Walks the tree under pUriFolder, where "" means the workspace root. The subtree of each item
   * node is skipped, as is any folder whose skip-scanning aspect is TRUE. After a full or partial
   * load in exhaustive mode, every cache is then linked.
   */
  protected void xLoadAllItems(String pUriFolder) throws Exception {
    ISrcNode vRoot = findNodeByUri(pUriFolder);
    SrcIteratorNode<ISrcNode> vSrcIt = new SrcIteratorNode<>(vRoot);
    ISrcNode vNode = vSrcIt.nextNode();
    while (vNode != null) {
      if (vSrcIt.getCurrentNode().getClass() == WspSrcNodeItem.class) vNode = vSrcIt.nextSiblingOrUncle();
      else if (vNode.getAspect(SrcFeatureSearch.SKIP_SCANNING_FOLDER_ASPECTTYPE) == Boolean.TRUE) {
        vNode = vSrcIt.nextSiblingOrUncle();
      } else
        vNode = vSrcIt.nextNode();
    }
    if (fStatusItemLoaded != STATUS_ALL_ITEM_LOADED_NO) {
      // If the cache map changes during the pass, hLinkIfNeeded runs again from the start until
      // one pass completes.
      while (true) { // Concurrent modif exception risk on copying collections of itemCache
        try {
          for (XItemCache vItemCache : fItemsByUri.values()) {
            vItemCache.hLinkIfNeeded();
          }
          return;
        } catch (ConcurrentModificationException e) {
          // retry
        }
      }
    }
  }

  protected void xDeleteAllPrivateData(String pSrcUri) {
    // Does nothing when there is no private data root; a failure to delete is logged, not thrown.
    if (fPrivateData != null) try {
      fPrivateData.findNodeByUri(pSrcUri).removeSrc();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Met à jour le contenu du workspace suite au déplacement externe de pSrcUriFrom vers pSrcUriTo.
   */
  public void onExternalMove(String pSrcUriFrom, String pSrcUriTo) throws Exception {
    // For an item destination, the cache at the old uri, if in memory, is relinked to the
    // refreshed cache at the new uri. For a resource, both uris are refreshed.
    IWspSrc.WspNodeType vToType = WspSrcUtil.getWspNodeType(pSrcUriTo);
    if (vToType == IWspSrc.WspNodeType.item) {
      synchronized (this) {
        XItemCache vFrom = xGetItemCacheIfInMem(pSrcUriFrom);
        XItemCache vTo = xGetOrCreateItemCache(pSrcUriTo, true);
        if (vFrom != null && vFrom != vTo) {
          vFrom.xRelinkOnMovedId(vTo);
        }
      }
    } else if (vToType == IWspSrc.WspNodeType.resource) {
      refreshUri(pSrcUriFrom);
      refreshUri(pSrcUriTo);
    } else {
      IWspSrc.WspNodeType vFromType = WspSrcUtil.getWspNodeType(pSrcUriTo);
      if (vFromType != IWspSrc.WspNodeType.space && vFromType != IWspSrc.WspNodeType.wsp) { // Les parents sont déjà refresh si c'est un dossier ou wsp
        refreshUri(pSrcUriFrom);
      }
      // On scan les fils d'item du noeud déplacé
      SrcIteratorNode<ISrcNode> vSrcIt = new SrcIteratorNode<>(fSubSrcNode.findNodeByUri(pSrcUriTo));
      ISrcNode vNode = vSrcIt.nextNode();
      while (vNode != null) {
        if (WspSrcUtil.getWspNodeType(vNode.getSrcUri()) == IWspSrc.WspNodeType.item) {
          synchronized (this) {
            XItemCache vFrom = xGetItemCacheByIdIfInMem(SrcFeatureIds.getSrcId(vNode));
            XItemCache vTo = xGetOrCreateItemCache(vNode);
            if (vFrom != null && vFrom != vTo) {
              vFrom.xRelinkOnMovedId(vTo);
            }
          }
          vNode = vSrcIt.nextSiblingOrUncle();
        } else
          vNode = vSrcIt.nextNode();
      }
    }
    // History gets a removal at the source and an update at the destination, with -1 as the client
    // id.
    fWspHistory.pushEntry(pSrcUriFrom, UriEventType.TYPE_EVENT_RM, -1);
    fWspHistory.pushEntry(pSrcUriTo, UriEventType.TYPE_EVENT_UPDT, -1);
  }

}
