package eu.velvevo.wspfs;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.system.ISrcSystem;
import org.apache.xerces.dom.DocumentImpl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.provider.helper.WspDefEventManager;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import com.velvevo.m.co.user.UserPermission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * File-based workspace provider: the list of FsWspDefinition is kept in memory and saved as
 * wspList.xml under fInternalData. Changes to the list and its save happen under this object's
 * monitor, and listeners get creation and deletion events.
 */
public class FsWspProvider implements IWspProvider.IWspProviderInternal {

  protected List<FsWspDefinition> fListWspDef = new ArrayList<FsWspDefinition>();
  /**
   * Snapshot handed out by iterator(); null means stale and it is rebuilt on the next call. Every
   * change to fListWspDef must reset it.
   */
  protected List<? super FsWspDefinition> fListWspDefFrozen = null;

  protected WspDefEventManager fWspDefEventManager = new WspDefEventManager();

  protected ISrcNode fRootWspContents = null;
  protected ISrcNode fRootWspGenerations = null;
  protected ISrcNode fInternalData = null; // A virtual folder containing the "wspList"
  protected String fWspMetaPath = ".wspmeta";
  protected String fDefaultSourcesPath = "sources";
  protected String fDefaultGenPath = "~gen";
  protected String fWspListFilePath = "wspList.xml";

  // Initialized with false. Changed by setRepository()
  protected boolean fIsServerMode = false;

  protected Element fWspProviderProperties = null;

  protected boolean fUserRolesAware;

  public <T> T getAdapted(Class<T> pInterface) {
    return null; // Nothing for the moment.
  }

  /**
   * Iterator over all the workspaces (to build the wsp selector for example).
   */
  public synchronized Iterator<IWspDefinition> iterator() throws TunneledException {
    // Iterators run over the snapshot, so an ongoing listing is not disturbed by later additions
    // or removals, which reset the snapshot instead of changing it.
    if(fListWspDefFrozen == null) fListWspDefFrozen = new ArrayList<>(fListWspDef);
    return (Iterator<IWspDefinition>) fListWspDefFrozen.iterator(); // We must return a copy of the list to ensure the
    // thread-safety.
  }

  /**
   * Create a new workspace : See the interface for the specifications of the pCreateParams. These are the parameters passed by the interface. Here we adapt
   * the name of parameters (as the wspCode is required)
   * 
   * @param pCreateParams parameters for the creation of the workspace.
   * @param pWspMeta Xml specifying the wspmeta.
   * @param pWspMetaProps Not used by this provider.
   */
  public IWspDefinition createWsp(Map<String, Object> pCreateParams, InputStream pWspMeta, Map<String, Object> pWspMetaProps) throws Exception {
    // pCreateParams must not be null; a null result means the code is already listed.
    FsWspDefinition vResult = hCreateWsp((String) pCreateParams.get("code"), pCreateParams.get("folderContent"), pCreateParams.get("folderGen"),
        pWspMeta);
    String vTitle = (String) pCreateParams.get("title");
    // The title is set after hCreateWsp has saved the list, so it reaches wspList.xml only with a
    // later save.
    if (vTitle != null && vResult != null) vResult.fWspTitle = vTitle;
    return vResult;
  }

  /**
   * When calling the provider from the interface or via protocol, we can have a user, with the permission for the action.
   */
  public boolean controlAccess(IUser pUser, UserPermission pPerm) {
    // An anonymous user passes; any other user needs to be super admin.
    if(pUser.isAnonymous()) return true;
    try {
      return pUser.isSuperAdmin();
    } catch (Exception e) {
      LogMgr.publishException(e);
      return true;
    }
  }

  /**
   * Exact match on the code, null when absent; synchronized so the scan never races an add or
   * remove.
   */
  public synchronized IWspDefinition getWspDefinition(String pCode) {
    for (FsWspDefinition vWspDef : fListWspDef) {
      if (vWspDef.getWspCode().equals(pCode)) return vWspDef;
    }
    return null;
  }

  @Override
  public String getWspCodeOwnerFromSrcId(String pSrcId) {
    return null;
  }

  public synchronized Element getWspProviderProperties(Object... pOptions) {
    // Built once, on the first call; later calls return the same element, shared by all callers.
    if(fWspProviderProperties == null) {
      DocumentImpl vDoc = new DocumentImpl();
      fWspProviderProperties = (Element) vDoc.appendChild(vDoc.createElement("wspProviderProperties"));
      xOverrideWspProvProps();
    }
    return fWspProviderProperties;
  }

  protected void xOverrideWspProvProps() {
    fWspProviderProperties.setAttribute("backEnd", "fs");
    // Default paths are published only outside server mode; each lookup fails on its own and is
    // only logged.
    if(fIsServerMode == false) {
      try {
        fWspProviderProperties.setAttribute("defaultContentPath", SrcFeatureAlternateUrl.getFilePath(fRootWspContents));
      } catch(Exception e) {
        LogMgr.publishException(e);
      }
      try {
        fWspProviderProperties.setAttribute("defaultGenPath", SrcFeatureAlternateUrl.getFilePath(fRootWspGenerations));
      } catch(Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  public void setWspProviderProperties(Element pWspProviderProperties) {
    fWspProviderProperties = pWspProviderProperties;
    // The given element always gets backEnd and, outside server mode, the default paths written
    // over it.
    xOverrideWspProvProps();
  }

  /**
   * Add the IWspDefListener to the list of listeners. See {@link WspDefEventManager}.
   */
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fWspDefEventManager.addWspDefListener(pListener, pOrder);
  }

  public int removeWspDefListener(IWspDefListener pListener, int pOrder) {
    return fWspDefEventManager.removeWspDefListener(pListener, pOrder);
  }

  public ISrcNode getRootWspContents() {
    return fRootWspContents;
  }

  public void setRootWspContents(ISrcNode pRootWspContents) {
    this.fRootWspContents = pRootWspContents;
  }

  public ISrcNode getRootWspGenerations() {
    return fRootWspGenerations;
  }

  public void setRootWspGenerations(ISrcNode pRootWspGenerations) {
    this.fRootWspGenerations = pRootWspGenerations;
  }

  public ISrcNode getInternalData() {
    return fInternalData;
  }

  public void setInternalData(ISrcNode pInternalData) {
    this.fInternalData = pInternalData;
  }

  public String getWspMetaPath() {
    return fWspMetaPath;
  }

  public void setWspMetaPath(String pWspMetaPath) {
    this.fWspMetaPath = pWspMetaPath;
  }

  /**
   * Remove the wspdef and delete the content and the gen if parameters indicate it.
   * 
   * Proceed firstly by removing the wsp from the listing.
   * 
   * @throws Exception
   */
  public synchronized boolean deleteWsp(String pCode, boolean pDropContent, boolean pDropGenerations) throws Exception {
    // The list is saved before any folder is removed, so a failure while deleting files leaves the
    // workspace unlisted, never listed without its content.
    FsWspDefinition vWspDef = (FsWspDefinition) getWspDefinition(pCode);
    if (vWspDef != null) {
      removeWspDef(vWspDef);
      saveWspList();
      try {
        // Paths are read before removal, because the common parent is looked up from them
        // afterwards.
        String vContent = SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent());
        String vGen = vWspDef.getSrcRootGen() != null ? SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()) : null;
        if(pDropContent)
          vWspDef.getSrcRootContent().removeSrc();
        if(pDropGenerations)
          vWspDef.getSrcRootGen().removeSrc();
        // When both folders are dropped and share a parent, that parent goes too if now empty.
        // Example without a generations root: contents/demo/sources and contents/demo/~gen share
        // contents/demo.
        if (pDropContent && pDropGenerations && vGen != null && vContent != null) {
          File vParent = new File(vContent).getParentFile();
          if (new File(vGen).getParentFile().equals(vParent)) {
            String[] vCh = vParent.list();
            if (vCh == null || vCh.length == 0) vParent.delete();
          }
        }
      } catch (Exception e) {
        // File errors are only logged; the workspace stays unlisted and the delete event is still
        // dispatched.
        LogMgr.publishException(e);
      }
      fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vWspDef));
    }
    return false;
  }

  /**
   * Retrieve the current wsp type for the wsp at the specified paths (content)
   * 
   * @return the wsp type or <code>null</code> if the wsp has no .wspmeta
   */
  public WspType lookForExistingWspType(IRepository pRepos, String pWspCode, String pPathContent) throws Exception {
    WspType vWspType = null;
    ISrcNode vWspMetaSource;
    // A non-empty path is taken as the content folder itself; otherwise the default content folder
    // of the code is used.
    if (pPathContent != null && pPathContent.length() != 0) {
      String vRootContent = pPathContent;
      vWspMetaSource = FsMiniFactory.newNodeFromPath(vRootContent, true).findNodeChild(fWspMetaPath);
    } else {
      ISrcNode vRootWspContent = buildDefaultWspRootContent(pWspCode);
      SrcFeatureAlternateUrl.getFilePath(vRootWspContent);
      vWspMetaSource = vRootWspContent.findNodeChild(fWspMetaPath);
    }
    if (vWspMetaSource.getContentStatus() == 1) {
      vWspType = pRepos.parseWspType(vWspMetaSource.newInputStream(false));
    }
    return vWspType;
  }

  public IRepository getRepository() {
    return fRepos;
  }

  protected IRepository fRepos;

  public void setRepository(IRepository pRepos) {
    try {
      fIsServerMode = pRepos.isServerMode();
      fRepos = pRepos;
      // fInternalData must be set before this call, since the list file is looked up under it.
      ISrcContent vWspLitSrc = getWspListSrc();
      if(vWspLitSrc.getContentStatus() == 1) {
        XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          // The handler appends each listed workspace to fListWspDef; after a parse error, entries
          // read before it stay loaded.
          WspListDefContentHandler vContentHandler = new WspListDefContentHandler(this);
          vContentHandler.initSaxHandlerForRoot(vReader);
          vReader.parse(new InputSource(vWspLitSrc.newInputStream(false)));
        } catch (Exception e) { // XML Sax error
          LogMgr.publishException(e, "Loading wspList from the provider failed : %s", vWspLitSrc.toString());
        } finally {
          PoolXmlReader.singleton().freeXmlReader(vReader);
        }
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected ISrcContent getWspListSrc() throws Exception {
    return SrcFeaturePaths.findContentByPath(fInternalData, fWspListFilePath, false);
  }

  /**
   * Any change to the list clears the snapshot so the next iterator() sees it.
   */
  protected synchronized void appendWspDef(FsWspDefinition pWspDef) {
    fListWspDef.add(pWspDef);
    fListWspDefFrozen = null;
  }

  protected void removeWspDef(FsWspDefinition pWspDef) {
    // The caller must hold the provider lock; this is checked only with assertions enabled.
    assert(Thread.holdsLock(this));
    fListWspDef.remove(pWspDef);
    fListWspDefFrozen = null;
  }

  /**
   * Build the default root content (sources) path from the code.
   * 
   * Without a generations root, the sources are placed in a subfolder of the workspace folder.
   */
  protected ISrcNode buildDefaultWspRootContent(String pWspCode) throws Exception {
    // With a generations root, code "demo" gives contents/demo; without one,
    // contents/demo/sources, leaving room for ~gen beside it. The node is relocated as a root.
    ISrcNode vParentNode = SrcFeaturePaths.findNodeByPath(fRootWspContents, pWspCode, false);
    if (fRootWspGenerations == null) {
      vParentNode = SrcFeaturePaths.findNodeByPath(vParentNode, fDefaultSourcesPath, false);
    }
    return SrcFeatureRelocate.relocateAsRoot(vParentNode);
  }

  /**
   * Build the default root gen (generations) path from the code.
   */
  protected ISrcNode buildDefaultWspRootGen(String pWspCode) throws Exception {
    ISrcNode vParentNode;
    // Code "demo" gives contents/demo/~gen without a generations root, else generations/demo.
    if (fRootWspGenerations == null) {
      // No generations root: use a subfolder of the workspace folder
      vParentNode = SrcFeaturePaths.findNodeByPath(fRootWspContents, pWspCode, false);
      vParentNode = SrcFeaturePaths.findNodeByPath(vParentNode, fDefaultGenPath, false);
    } else {
      vParentNode = SrcFeaturePaths.findNodeByPath(fRootWspGenerations, pWspCode, false);
    }
    return SrcFeatureRelocate.relocateAsRoot(vParentNode);
  }

  /**
   * Build the default path for the wspmeta.
   */
  protected ISrcNode buildWspMetaSrc(FsWspDefinition pWspDef) throws Exception {
    // The meta file sits under the content root, so it follows a custom content folder.
    return SrcFeaturePaths.findNodeByPath(pWspDef.getSrcRootContent(), fWspMetaPath, false);
  }

  /**
   * Save the wspList as a file.
   * 
   * The caller must have the lock.
   */
  protected void saveWspList() {
    assert(Thread.holdsLock(this));
    OutputStream vOutput = null;
    try {
      // On failure only the raw stream is closed here, then the error is rethrown unchecked.
      vOutput = getWspListSrc().newOutputStream(false);
      IXmlWriter vWriter = new XmlWriterAppendable(new OutputStreamWriter(vOutput, "UTF-8"));
      WspListDefContentHandler.writeWspList(vWriter, this);
      vWriter.close();
    } catch (Exception e) {
      if(vOutput != null) try { vOutput.close(); } catch (Exception ee) { LogMgr.publishException(ee); }
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Create the workspace.
   * 
   * Few verifications : the wspcode must not be empty. If it already exists then we return null.
   * 
   * @param pCode
   * @param pFolderContent An ISrcSystem or an object whose toString() is the folder path
   * @param pFolderGen An ISrcSystem or an object whose toString() is the folder path
   * @throws Exception
   */
  public FsWspDefinition hCreateWsp(String pCode, Object pFolderContent, Object pFolderGen, InputStream pXmlWspType) throws Exception {
    if (pCode == null || pCode.length() == 0) {
      throw LogMgr.newException("WspCode undefined.");
    }
    FsWspDefinition vWspDef;
    // The definition is built outside the lock but listed only once everything below has
    // succeeded.
    vWspDef = new FsWspDefinition(this, pCode);
    synchronized(this) {
      // empêcher une création d'un même wsp alors qu'un delete est en cours
      if (getWspDefinition(pCode) != null)
        return null;
      // Default folders are set first and replaced below only for the folder that is given, so a
      // custom content folder alone keeps the default generations folder.
      vWspDef.setSrcRootContent(buildDefaultWspRootContent(pCode));
      vWspDef.fSrcRootGen = buildDefaultWspRootGen(pCode);
      // Custom content
      if (pFolderContent != null) {
        if (pFolderContent instanceof ISrcSystem) {
          vWspDef.fSrcSystemContent = (ISrcSystem) pFolderContent;
          // A supplied system gets this definition as owner, as the FsBasicSystem built from a
          // path does.
          vWspDef.fSrcSystemContent.setOwner(vWspDef);
        } else {
          FsBasicSystem vCustomFs = new FsBasicSystem(vWspDef);
          // Any other object is taken as a folder path through toString().
          vCustomFs.initRoot(pFolderContent.toString());
          vWspDef.fSrcSystemContent = vCustomFs;
        }
        vWspDef.setSrcRootContent(vWspDef.fSrcSystemContent.getStartSrcNode());
      }
      // Custom generations
      if (pFolderGen != null) {
        if (pFolderGen instanceof ISrcSystem) {
          vWspDef.fSrcSystemGen = (ISrcSystem) pFolderGen;
          vWspDef.fSrcSystemGen.setOwner(vWspDef);
        } else {
          FsBasicSystem vCustomFs = new FsBasicSystem(vWspDef);
          vCustomFs.initRoot(pFolderGen.toString());
          vWspDef.fSrcSystemGen = vCustomFs;
        }
        vWspDef.fSrcRootGen = vWspDef.fSrcSystemGen.getStartSrcNode();

      }
      // A null meta stream keeps an existing meta file, which is how a workspace already on disk
      // is registered again.
      vWspDef.writeWspMeta(pXmlWspType, null);
      appendWspDef(vWspDef); // List is saved after the content is written on disk. Hence we won't have problems with
      // inconsistent content linked to the list of workspaces.
      saveWspList();
    }
    // Listeners are notified outside the lock.
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_NEW, vWspDef));
    return vWspDef;
  }
}
