/*
 * Manages workspaces whose root records live in the "roots" cluster of an OrientDB database
 * reached through an IDbDriver. Creation, restore and lookup all use the calling thread's database
 * and the "ScIdIndex" manager, which maps workspace codes to record ids. createWsp and restoreWsp
 * each run inside their own transaction, and only after a commit do they build an
 * OdbWspDefinition, refresh linked workspaces and dispatch an event to the registered listeners.
 * Listing walks the whole cluster and keeps the values that carry a WSP extension and have a given
 * content status. Configuration is set through setters; initProvider fills in defaults for
 * anything left unset.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;
import org.apache.xerces.dom.DocumentImpl;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.impl.IndexMonoRidStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.provider.helper.WspDefEventManager;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrf;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkActWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.wsp.histo.HistoController;
import eu.velvevo.wspodb.wsp.histo.HistoControllerNone;
import eu.velvevo.wspodb.wsp.vers.VersionController;

import java.io.InputStream;
import com.velvevo.m.co.user.UserPermission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The provider is also its own trashed-workspace adapter, so getAdapted hands back this same
 * instance for ITrashedWspAdapter and OdbWspProvider and null for anything else.
 */
public class OdbWspProvider implements IWspProvider.IWspProviderInternal, ITrashedWspAdapter {
  /**
   * Keys that createWsp reads from pCreateParams; PARAM_WSPMASTER and PARAM_WSPREF choose the kind
   * of workspace created.
   */
  public static final String PARAM_TITLE = "title"; //$NON-NLS-1$
  public static final String PARAM_DESC = "desc"; //$NON-NLS-1$
  public static final String PARAM_WSPMASTER = "wspMaster"; //$NON-NLS-1$
  public static final String PARAM_DRVAXIS = "drvAxis"; //$NON-NLS-1$
  public static final String PARAM_DRVDEFAULTSRCFINDPATH = "drvDefaultSrcFindPath"; //$NON-NLS-1$
  public static final String PARAM_WSPREF = "wspRef"; //$NON-NLS-1$
  public static final String PARAM_DRAFTTITLE = "draftTitle"; //$NON-NLS-1$

  /**
   * Root node for generated content; initProvider replaces null with ISrcNode.NULL, and
   * setRepository reads its file path.
   */
  protected ISrcNode fRootWspGenerations = null;
  protected int fOdbPoolMaxSize = 12;
  protected String fDefaultBlobPath = "blobs"; //$NON-NLS-1$
  protected String fDefaultGenPath = "~gen"; //$NON-NLS-1$
  /**
   * Both histo controllers and the version controller stay null until set or until initProvider
   * installs defaults.
   */
  protected IHistoController fHistoController;
  protected IHistoController fHistoControllerPrivateFolder;
  protected IVersionController fVersionController;
  protected IRepository fRepos;

  protected Element fWspProviderProperties = null;
  protected Element fDefaultWspProperties = null;

  /**
   * Holds the listeners registered through addWspDefListener; create, restore and delete dispatch
   * their events through it.
   */
  protected WspDefEventManager fWspDefEventManager = new WspDefEventManager();
  protected IDbDriver fDbDriver = null;

  protected boolean fExternalItemsAllowed = false;
  
  /**
   * Casts every node to StatelessSrcNodeId, so it must only be applied to nodes of that class;
   * nodes whose master value has no WSP extension are skipped but still walked.
   */
  protected static final ISrcFilterNode FILTER_WSP = new ISrcFilterNode() {
    @Override
    public FilterResult isNodeAccepted(ISrcNode pSource) throws Exception {
      return ((StatelessSrcNodeId)pSource).getMasterValue().getExtension(WspOdbTypes.WSP) != null ? FilterResult.accept : FilterResult.skip;
    }
  };

  /**
   * Return list of defaultSrcFindWsps from a list of path, or null if no axis are declared
   */
  protected static List<IValueSrcContent<?>> findDrvDefaultSrcFindWsps(IValueSrcContent<?> pMasterValue, List<String> pDrvDefaultSrcFindPath){
    // A null path means no axes and yields null, while an empty list yields an empty list, so
    // callers can tell "not declared" from "declared empty".
    if(pDrvDefaultSrcFindPath == null){return null;}
    ArrayList<IValueSrcContent<?>> vDefaultSrcFindWsps = new ArrayList<IValueSrcContent<?>>();
    // Reverse links of the master's main record, named by axis, lead to the derived workspaces
    // built on that master.
    ValueRevLinksNamed vRevLinks = pMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    for(String vAxis : pDrvDefaultSrcFindPath){
      // Only the first link with a given axis name is used, so duplicate names resolve to one
      // derived workspace.
      ILink vLink = vRevLinks.getFirstLinkByName(vAxis);
      if(vLink == null){
        throw new ScException("Axis " + vAxis + " declared in " + PARAM_DRVDEFAULTSRCFINDPATH + " does not exist.");
      } else {
        ValueDrvSrcContent vDrv = (ValueDrvSrcContent)vLink.getLinker().getValue();
        // A derived workspace with status 54 is refused as removed; any other status is accepted,
        // so the result keeps the order of pDrvDefaultSrcFindPath.
        if(vDrv.getDrvContentStatus().byteValue() == 54) {throw new ScException("Axis " + vAxis + " declared in " + PARAM_DRVDEFAULTSRCFINDPATH + " has been removed.");}
        else {vDefaultSrcFindWsps.add(vDrv);}
      }
    }
    return vDefaultSrcFindWsps;
  }
  
  /**
   * The driver is mandatory because every database, index and transaction access goes through it.
   */
  public OdbWspProvider(IDbDriver pDbDriver) {
    if (pDbDriver == null) {
      throw new IllegalArgumentException("No dbDriver available."); //$NON-NLS-1$
    }
    fDbDriver = pDbDriver;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface){
    if(pInterface == ITrashedWspAdapter.class){
      return (T) this;
    } else if(pInterface == OdbWspProvider.class){
      return (T) this;
    } else {
      return null;
    }
  }
  
  @Override
  public Iterator<IWspDefinition> iterator() throws TunneledException {
    // Status 2 is the one createWsp gives to plain new workspaces and restoreWsp gives back, while
    // listTrashedWsp uses -1.
    return listWsp(2);
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public IWspDefinition createWsp(Map<String, Object> pCreateParams, InputStream pWspMeta, Map<String, Object> pWspMetaProps) throws Exception {
    IValueSrcContent<?> vWspSrcValue;
    // Everything up to the commit happens in one transaction on the thread's database; any
    // exception in the try block rolls it back.
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    vDb.begin();
    try {
      // Cas d'un workspace drv
      String vWspMasterCode = (String) pCreateParams.get(PARAM_WSPMASTER);
      String vWspRefCode = (String) pCreateParams.get(PARAM_WSPREF);
      StatelessSrcNode vWspNode;
      if (vWspMasterCode != null) {
        // getWspValue reads only the committed index, so a master created earlier in this same
        // transaction would be reported as missing.
        IValueSrcContent<?> vMasterValue = getWspValue(vWspMasterCode);
        if (vMasterValue == null) {
          throw new ScException("Master workspace " + vWspMasterCode + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The double cast through the raw type re-parameterizes the record so it can be passed to
        // the ValueDrvSrcContent constructor.
        IRecordStruct<IValueSrcContent<?>> vMaster = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vMasterValue.getMainRecord();
        if (vMaster == null) {
          throw new ScException("Master workspace " + vWspMasterCode + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String vDrvAxis = (String) pCreateParams.get(PARAM_DRVAXIS);
        // New root records go into the "roots" cluster, the same one listWsp browses.
        IRecordStruct<ValueDrvSrcContent> vRec = vDb.newRecord("roots"); //$NON-NLS-1$
        vWspSrcValue = new ValueDrvSrcContent(vMaster, vDrvAxis, vRec);
        // The record and value reference each other, so the value must be attached before
        // extensions are created or saved.
        vRec.setValue((ValueDrvSrcContent) vWspSrcValue);
        
        List<String> vDrvDefaultSrcFindPath = (List<String>) pCreateParams.get(PARAM_DRVDEFAULTSRCFINDPATH);
        // A missing or removed axis throws here, which rolls the whole creation back.
        List<IValueSrcContent<?>> vDefaultSrcFindWsps = findDrvDefaultSrcFindWsps(vMasterValue, vDrvDefaultSrcFindPath);
        vWspSrcValue.getOrCreateExtension(WspOdbTypes.DRV_WSP).setDefaultSrcFindWsps(vDefaultSrcFindWsps);
        ((ValueDrvSrcContent)vWspSrcValue).setDrvContentStatus((byte) 53);
        // The node is built with the default find path read back from the DRV_WSP extension just
        // written.
        vWspNode = StatelessSrcNodeDrv.getDrvFromValue((ValueDrvSrcContent) vWspSrcValue, null, vDrvAxis, vWspSrcValue.getExtension(WspOdbTypes.DRV_WSP).getDefaultSrcFindPath());
      }
      else if (vWspRefCode != null) {
        IValueSrcContent<?> vWspRefValue = getWspValue(vWspRefCode);
        if (vWspRefValue == null) {
          throw new ScException("Reference workspace " + vWspRefCode + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IRecordStruct<IValueSrcContent<?>> vWspRef = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vWspRefValue.getMainRecord();
        if (vWspRef == null) {
          throw new ScException("Reference workspace " + vWspRefCode + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IRecordStruct<ValueDrfSrcContent> vRec = vDb.newRecord("roots"); //$NON-NLS-1$
        // The new id is stored both in the value and in the SCID extension, which is the code
        // later used to look the workspace up.
        String vNewId = ScIdFactoryMgr.newScId(vDb);
        vWspSrcValue = new ValueDrfSrcContent(vWspRef, vNewId, vRec);
        vRec.setValue((ValueDrfSrcContent) vWspSrcValue);
        vWspSrcValue.getOrCreateExtension(WspOdbTypes.SCID).setScId(vNewId);
        String vDraftTitle = (String) pCreateParams.get(PARAM_DRAFTTITLE);
        vWspSrcValue.getOrCreateExtension(WspOdbTypes.WSP).setTitle(vDraftTitle);
        ((ValueDrfSrcContent)vWspSrcValue).setDrfContentStatus((byte) 63);
        // The draft node wraps a stateless node built from the reference workspace's own
        // definition.
        vWspNode = StatelessSrcNodeDrf.getDrfFromValue((ValueDrfSrcContent) vWspSrcValue, OdbWspProvider.this.createWspDef(vWspRefValue).createStatelessNodeFromMaster(vWspRefValue));
      }
      // Création d'un nouveau workspace
      else {
        String vTitle = (String) pCreateParams.get(PARAM_TITLE);
        // A title is required only for a standalone workspace; an empty string is rejected like
        // null.
        if (vTitle == null || vTitle.length() == 0) {
          throw LogMgr.newException("Wsp creation : title required.");
        }
        String vNewId = ScIdFactoryMgr.newScId(vDb);
        IRecordStruct<ValueSrcContentId> vRec = vDb.newRecord("roots"); //$NON-NLS-1$
        vWspSrcValue = new ValueSrcContentId(vNewId, vRec);
        vRec.setValue((ValueSrcContentId) vWspSrcValue);
        vWspSrcValue.getOrCreateExtension(WspOdbTypes.SCID).setScId(vNewId);
        vWspSrcValue.getOrCreateExtension(WspOdbTypes.WSP).setTitle(vTitle);
        // Status 2 makes the new workspace visible to iterator().
        vWspSrcValue.setContentStatus(2);
        vWspNode = new StatelessSrcNodeId(vWspSrcValue, null);
      }
  
      // These steps apply to all three kinds; the description is written only when non-empty, so
      // an empty one leaves the extension unchanged.
      String vDesc = (String) pCreateParams.get(PARAM_DESC);
      ValueWsp vValueWsp = vWspSrcValue.getOrCreateExtension(WspOdbTypes.WSP);
      if (vDesc != null && vDesc.length() > 0) {
        vValueWsp.setDescription(vDesc);
      }
      // The metadata stream is copied into the WSP extension before the properties, then
      // saveExtensions persists the extensions.
      vValueWsp.getWspMeta().writeFrom(pWspMeta, false, true);

      OdbWspDefinition.writeWspMetaProps(pWspMetaProps, vValueWsp);
      vWspNode.saveExtensions(true);
    } catch (Exception e) {
      // Rollback comes before the exception is rethrown with an added message, so no partial root
      // record is left behind.
      vDb.rollback();
      throw LogMgr.addMessage(e,"Create wsp failed.");
    }
    // Only after the commit are the definition built and listeners told, so they see a workspace
    // that is already indexed.
    vDb.commit();
    OdbWspDefinition vWspDef = createWspDef(vWspSrcValue);
    // Linked workspaces refresh their caches before TYPE_NEW is dispatched.
    vWspDef.callLinkedWspForRefreshCacheOnCreateOrDelete();
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_NEW, vWspDef));
    return vWspDef; 
  }

  @Override
  public OdbWspDefinition getWspDefinition(String pCode) {
    // An unknown code gives a null value, which createWspDef turns into a null definition.
    OdbWspDefinition vWspDef = createWspDef(getWspValue(pCode));
    return vWspDef;
  }

  @SuppressWarnings("unchecked")
  protected IValueSrcContent<?> getWspValue(String pCode) {
    IndexMonoRidStMgr<String> vScIdIndex = (IndexMonoRidStMgr<String>) fDbDriver.getManager("ScIdIndex"); //$NON-NLS-1$
    // A code that is absent from the index gives null rather than an exception.
    ORID vRid = vScIdIndex.getCommitedTree().get(pCode); // not indexed before changes are commited
    if(vRid == null){return null;}
    IValueSrcContent<?> vWsp = (IValueSrcContent<?>)fDbDriver.getThreadLocalDatabase().loadValue(vRid);
    return vWsp;
  }

  /**
   * @return la définition du wsp dont pWspSrc est la valeur racine (null si pWspSrc est null).
   */
  public OdbWspDefinition createWspDefFromValue(IValueSrcContent<?> pWspSrc) {
    // Public entry to createWspDef for callers outside the package and its subclasses.
    return createWspDef(pWspSrc);
  }

  protected OdbWspDefinition createWspDef(IValueSrcContent<?> pWspSrc) {
    if(pWspSrc == null){return null;}
    // The definition class follows the value class: derived, draft or plain.
    if(pWspSrc instanceof ValueDrvSrcContent){
      return new OdbWspDefinitionDrv(this, (ValueDrvSrcContent)pWspSrc);
    } else if(pWspSrc instanceof ValueDrfSrcContent){
      IValueSrcContent<?> vWspRef = ((ValueDrfSrcContent) pWspSrc).getSrcRef();
      IHWorkspace vWsp = getWspIfAvailable(vWspRef.getExtension(WspOdbTypes.SCID).getScId());
      // A draft's reference definition is taken from the workspace already loaded in the
      // repository when there is one; otherwise it is built recursively, so a chain of drafts
      // recurses once per level.
      OdbWspDefinition vWspRefDef = vWsp != null ? (OdbWspDefinition) vWsp.getWspDefinition() : createWspDef(((ValueDrfSrcContent) pWspSrc).getSrcRef());
      return new OdbWspDefinitionDrf(this, vWspRefDef, (ValueDrfSrcContent)pWspSrc);
    } else {
      return new OdbWspDefinition(this, pWspSrc);
    }
  }

  /**
   * Retourne le code du workspace propriétaire de la source désignée par pSrcId, ou null.
   */
  @Override
  public String getWspCodeOwnerFromSrcId(String pSrcId){
    // Only the id part of the source id is used as the index key.
    String vScId = SrcFeatureIds.extractIdValueFromSrcId(pSrcId);
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    @SuppressWarnings("unchecked")
    IIndexMonoDbMgr<String,ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) vDb.getManager("ScIdIndex"); //$NON-NLS-1$
    IValueSrcContent<?> vValueSrc = (IValueSrcContent<?>)vDb.loadValue(vIdx.get(vScId));
    if(vValueSrc == null){return null;}
    // A task names its owning workspace through a link; a task with no linked owner gives null.
    ValueTask vTask = vValueSrc.getExtension(WspOdbTypes.TASK);
    if(vTask != null){
      ValueLinkActWsp<?, ?> vLinkWsp = vTask.getWspOwner();
      if(vLinkWsp.getLinked() == null){return null;}
      IValueSrcContent<?> vWspSrc = (IValueSrcContent<?>)vLinkWsp.getLinked().getValue();
      return vWspSrc.getExtension(WspOdbTypes.SCID).getScId();
    } else {
      // Other sources are traced up their parents to the nearest value carrying a WSP extension.
      vValueSrc = lookForWsp(vValueSrc);
      if(vValueSrc == null){return null;}
      return vValueSrc.getExtension(WspOdbTypes.SCID).getScId();
    }
    
  }
  
  protected IValueSrcContent<?> lookForWsp(IValueSrcContent<?> pValue){
    ValueTask vTask = pValue.getExtension(WspOdbTypes.TASK);
    // Walking stops at the first value that carries a WSP extension. Otherwise it
    // recurses through the first HASCHILD reverse link, and returns null when there is none.
    if(pValue.getExtension(WspOdbTypes.WSP) != null){
      return pValue; 
    } else {
      // The HASCHILD reverse link's linker is the parent; for an item inside a folder inside a
      // workspace root, the walk recurses twice and returns the root.
      IValueRevLinks<?> vRevLinks = pValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
      ILink vLink = vRevLinks != null ? vRevLinks.getFirstLink(): null;
      if(vLink != null){
        return lookForWsp((IValueSrcContent<?>) vLink.getLinker().getValue());
      } else {
        return null;
      }
    }
  }
  
  @Override
  public boolean controlAccess(IUser pUser, UserPermission pPerm) {
    // Every user is granted every permission at this level.
    return true;
  }

  @Override
  public Element getWspProviderProperties(Object... pOptions) {
    // The options are ignored; the same element is returned each time.
    return fWspProviderProperties;
  }

  public Element getDefaultWspProperties() {
    return fDefaultWspProperties;
  }

  @Override
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fWspDefEventManager.addWspDefListener(pListener, pOrder);
  }

  @Override
  public int removeWspDefListener(IWspDefListener pListener, int pOrder) {
    return fWspDefEventManager.removeWspDefListener(pListener, pOrder);
  }

  @Override
  public Iterator<IWspDefinition> listTrashedWsp() {
    // Status -1 is the status restoreWsp expects before it restores.
    return listWsp(-1);
  }

  
  @Override
  public boolean restoreWsp(String pCode) {
    IValueSrcContent<?> vWsp;
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    vDb.begin();
    try {
      // A workspace whose status is anything other than -1 is left untouched: the transaction is
      // rolled back and false is returned.
      vWsp = getWspValue(pCode);
      // Déjà restauré
      if (vWsp.getContentStatus() != -1) {
        // no commit, no action
        vDb.rollback();
        return false;
      }
      // Setting status 2 puts the workspace back into iterator() once the main record is saved and
      // committed.
      vWsp.setContentStatus(2);
      vDb.save(vWsp.getMainRecord());
    } catch (RuntimeException e) {
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    OdbWspDefinition vWspDef = createWspDef(vWsp);
    vWspDef.callLinkedWspForRefreshCacheOnCreateOrDelete();
    // A restore is announced as a properties update rather than as a new workspace.
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, vWspDef));
    return true;
  }

  @Override
  public boolean deletePermanently(String pCode, Object... pOptions) {
    // An unknown code returns false without dispatching any event.
    OdbWspDefinition vWspDef = getWspDefinition(pCode);
    if (vWspDef == null) {
      return false;
    }
    vWspDef.deletePermanently(pOptions);
    // The repository drops its handler of the workspace (one may have been loaded since it was trashed).
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vWspDef));
    return true;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  public ISrcNode getRootWspGenerations() {
    return fRootWspGenerations;
  }

  public void setRootWspGenerations(ISrcNode pRootWspGenerations) {
    fRootWspGenerations = pRootWspGenerations;
  }

  /**
   * Forces backEnd to "odb" on whatever element was supplied, overwriting any existing value.
   */
  protected void xOverrideWspProvProps() {
    fWspProviderProperties.setAttribute("backEnd", "odb"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  protected void xOverrideWspProps() {
    fDefaultWspProperties.setAttribute("backEnd", "odb"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void setWspProviderProperties(Element pWspProviderProperties) {
    // The override runs on every assignment, so initProvider's defaults receive the attribute as
    // well.
    fWspProviderProperties = pWspProviderProperties;
    xOverrideWspProvProps();
  }

  public void setWspProperties(Element pWspProperties) {
    fDefaultWspProperties = pWspProperties;
    xOverrideWspProps();
  }

  public void setHistoController(IHistoController pHistoController) {
    fHistoController = pHistoController;
  }

  public void setVersionController(IVersionController pVersionController) {
    fVersionController = pVersionController;
  }

  public boolean isExternalItemsAllowed() {
    return fExternalItemsAllowed;
  }

  public void setExternalItemsAllowed(boolean pExternalItemsAllowed) {
    fExternalItemsAllowed = pExternalItemsAllowed;
  }

  @Override
  public void setRepository(IRepository pRepos) {
    fRepos = pRepos;
    // In non-server mode this writes into fWspProviderProperties, so that element must exist
    // first, for example after initProvider; a failure to resolve the path is logged and not
    // thrown.
    if (!fRepos.isServerMode()) {
      try {
        fWspProviderProperties.setAttribute("defaultGenPath", SrcFeatureAlternateUrl.getFilePath(fRootWspGenerations));
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  public IRepository getRepository() {
    return fRepos;
  }

  /**
   * @return les points d'extension de l'univers du repository (null tant que le provider n'est pas rattaché).
   */
  public ExtPoints getExtPoints() {
    // Returns null until setRepository has attached a repository.
    return fRepos != null ? fRepos.getUniverse().getExtPoints() : null;
  }

  public IHWorkspace getWspIfAvailable(String pWspCode) {
    // Without a repository no loaded workspace can be found, so createWspDef falls back to
    // building definitions itself.
    if(fRepos == null){
      return null;
    } else {
      return fRepos.getWsp(pWspCode, false);
    }
  }

  /**
   * Fills only fields that are still null, so values from earlier setter calls are kept and a
   * second call changes nothing.
   */
  public void initProvider() {
    if (fHistoController == null) {
      fHistoController = new HistoController().initDefault();
    }
    if (fHistoControllerPrivateFolder == null) {
      fHistoControllerPrivateFolder = new HistoControllerNone();
    }
    if(fVersionController == null){
      fVersionController = new VersionController();
    }
    if(fWspProviderProperties == null){setWspProviderProperties(new DocumentImpl().createElement("wspProviderProperties"));}
    if(fDefaultWspProperties == null){setWspProperties(new DocumentImpl().createElement("wspProperties"));}
    // ISrcNode.NULL stands in for a missing generation root so later reads get a node instead of
    // null.
    if(fRootWspGenerations == null){fRootWspGenerations=ISrcNode.NULL;}
  }
  
  
  public WspDefEventManager getWspDefEventManager() {
    return fWspDefEventManager;
  }

  @SuppressWarnings("unchecked")
  protected Iterator<IWspDefinition> listWsp(int pStatus){

    // The cluster cursor is taken from the calling thread's database when listWsp runs, not when
    // iteration starts.
    final ORecordIteratorCluster<IRecordStruct<?>> vRecIt = (ORecordIteratorCluster<IRecordStruct<?>>) (ORecordIteratorCluster) fDbDriver.getThreadLocalDatabase().browseCluster("roots"); //$NON-NLS-1$

    return new IteratorBufferedNextBase<IWspDefinition>(){

      @Override
      public boolean hasNext() {
        try{
          // fNext holds a definition already fetched; hasNext returns true without advancing while
          // it is filled, so repeated calls do not skip records.
          if(fNext != null){return true;}
          IRecordStruct<?> vRec = vRecIt.hasNext() ? vRecIt.next() : null;
          while(vRec != null){
            try{
              // A record is kept only if its value is source content, has exactly pStatus and
              // carries a WSP extension.
              if(vRec.getValue() instanceof IValueSrcContent<?>){
                IValueSrcContent<?> vValue = (IValueSrcContent<?>)vRec.getValue();
                if(vValue.getContentStatus() == pStatus){
                  if(vValue.getExtension(WspOdbTypes.WSP) != null){
                    fNext = createWspDef(vValue);
                    break;
                  }
                }
              }
            } catch(Exception e){
              // A record that fails to read is logged and skipped, so one bad record does not end
              // the listing.
              LogMgr.publishException(e, "Fail to read a workspace : " + vRec); //$NON-NLS-1$
            }
            vRec = vRecIt.hasNext() ? vRecIt.next() : null;
          }
          return fNext != null;
        } catch(Exception e){
          // Failures of the cursor itself are wrapped in TunneledException, matching iterator's
          // throws clause.
          throw TunneledException.wrap(e);
        }
      }
    };
  }

  
}
