/*
 * Represents one workspace stored in an OrientDB record, identified by its record id and its scId
 * code, and provides its metadata, content tree, private folders, tasks and an "air" collection of
 * sources kept outside the tree. Each write opens a transaction on the thread's database, changes
 * records, commits, and only after the commit updates cached fields or dispatches events; a
 * failure rolls back and rethrows. Derived workspaces (drvs) and drfs are found through reverse
 * links on the workspace record; their codes are cached in fCacheWspsToInform and receive
 * property, change and move notifications. Per-thread pending sessions map each stateful node to
 * the stateless node being processed for it.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.co.user.UserPermission;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.clone.SrcFeatureClone;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksIBspU;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspExternalEvent;
import eu.velvevo.wsp.repos.wsptype.WspType2WspTypeDef;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.search.SearchExecutorOdb;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodePrx;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;
import eu.velvevo.wspodb.wsp.prx.CloneUpdaterAuto;
import eu.velvevo.wspodb.wsp.src.OdbAirSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbPrivateFolderSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbTrashedSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;
import eu.velvevo.wspodb.wsp.vers.OdbVersionWspSrcNode;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class OdbWspDefinition implements IWspDefinition, ISrcTaskMgr, ISearchAspect, ISrcCollectionHandler {

  /**
   * Maximum number of record entries a transaction may hold during bulk deletions; deleteActs and
   * deletePermanentlySrcTree commit and reopen the transaction when it is reached. The field is
   * public, static and not final, so a change affects every workspace.
   */
  public static int sThresholdTransactionSizeOnMassiveOperations = 10000;

  /**
   * Attribute name under which getWspProperties lists the names of derived workspaces, separated
   * by spaces.
   */
  public static final String WSPPROPS_ATT_LIST_DRVS = "listDrvs";


  /**
   * Paramètre les propriétés par défaut d'un Wsp
   */
  public static void writeWspMetaProps(Map<String, Object> pWspMetaProps, ValueWsp pWsp) {
    // Each of the three features reads its own entry from the meta props map and stores it on the
    // ValueWsp, which writeWspMeta then saves.
    WspFeature.publicWsp.writeWspMetaProp2ValueWsp(pWspMetaProps, pWsp);
    WspFeature.extIt.writeWspMetaProp2ValueWsp(pWspMetaProps, pWsp);
    WspFeature.airIt.writeWspMetaProp2ValueWsp(pWspMetaProps, pWsp);
  }

  /**
   * Walks the whole tree under pWspRec in post-order: a leaf is returned as soon as it is found, a
   * folder only after all its descendants, and pWspRec itself comes last. Two parallel stacks
   * (folders and their child iterators) replace recursion, so deep trees do not grow the call
   * stack. Example: root R with a leaf A and a folder F that holds leaf B gives A, B, F, R, in the
   * order of the children maps.
   */
  static public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspMasterIt(final IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // The two stacks always have the same size: entry i of vStackIt iterates the children of entry
    // i of vStackFolder.
    final List<IRecordStruct<IValueSrcContent<?>>> vStackFolder = new ArrayList<>();
    vStackFolder.add(pWspRec);
    final List<Iterator<IValueLink>> vStackIt = new ArrayList<>();
    vStackIt.add(pWspRec.getValue().getChildrenLinkMap().values().iterator());
    return new IteratorBufferedNextBase<IRecordStruct<IValueSrcContent<?>>>() {
      protected List<IRecordStruct<IValueSrcContent<?>>> fStackFolder = vStackFolder;
      protected List<Iterator<IValueLink>> fStackIt = vStackIt;

      @Override
      public boolean hasNext() {
        // fNext buffers the element found by a previous hasNext call, so repeated hasNext calls do
        // not advance the walk.
        if (fNext != null)
          return true;
        if (fStackIt.size() == 0)
          return false;
        // The search always resumes on the iterator of the deepest open folder.
        Iterator<IValueLink> vIt = fStackIt.get(fStackIt.size() - 1);
        while (fNext == null) {
          if (vIt.hasNext()) {
            IRecordStruct<IValueSrcContent<?>> vNext = vIt.next().getLinked();
            Map<String, IValueLink> vChMap = vNext.getValue().getChildrenLinkMap();
            // A child with no children entry is returned at once; a child with children is pushed
            // and its own children are scanned first.
            if (vChMap.isEmpty())
              fNext = vNext;
            else {
              fStackFolder.add(vNext);
              vIt = vChMap.values().iterator();
              fStackIt.add(vIt);
            }
          } else if (fStackFolder.size() > 0) {
            // When the deepest folder's children are exhausted, that folder is the next element
            // and both stacks shrink together. Once the root is popped the stacks are empty, and
            // the next hasNext returns false.
            fNext = fStackFolder.remove(fStackFolder.size() - 1);
            fStackIt.remove(fStackIt.size() - 1);
          } else {
            break;
          }
        }
        return fNext != null;
      }
    };
  }

  /**
   * Returns null when the map or the key is missing, so a caller can tell "not given" apart from
   * false. Otherwise it parses the value's string form: "true" in any case gives true, and any
   * other text such as "yes" gives false.
   */
  protected static Boolean getBooleanFromProps(Map<String, Object> pWspMetaProps, String pKey) {
    if (pWspMetaProps == null)
      return null;
    Object vVal = pWspMetaProps.get(pKey);
    if (vVal == null)
      return null;
    return Boolean.parseBoolean(vVal.toString());
  }

  /**
   * Conserve les sessions pendantes, par thread.
   */
  protected static class PendingSessions extends ThreadLocal<IdentityHashMap<OdbWspSrcNodeAbstract, StatelessSrcNode>> {
    /**
     * An identity map: stateful nodes are keyed by reference, so two distinct nodes that are equal
     * by equals() still get separate sessions. Each thread gets its own empty map on first use.
     */
    @Override
    protected IdentityHashMap<OdbWspSrcNodeAbstract, StatelessSrcNode> initialValue() {
      return new IdentityHashMap<>();
    }
  }


  /**
   * Gère le rootGen
   */
  protected class GenNode extends SrcFeatureRelocate.RelocateRootWrapper {
    @SuppressWarnings("synthetic-access")
    public GenNode(ISrcNode pSubSource) {
      super(pSubSource);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      // root gen: accès aux roles et aux extPoints
      if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) {
        // Extension points come from the provider, not from the generation tree being wrapped.
        return fWspProvider.getExtPoints();
      }
      if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
        // User roles on the generation root are read from the content root, so both roots report
        // the same roles.
        return getSrcRootContent().getAspect(pDefinition);
      }
      return super.getAspectForThis(pDefinition);
    }
  }

  /**
   * Ce constructeur est destiné uniquement aux classes OdbWspDefinitionDrv et OdbWspDefinitionDrf.
   */
  protected OdbWspDefinition() {

  }

  /**
   * Code and record id are read from the value once; the SNAPSHOT extension decides whether the
   * content root is a version node or a normal workspace node.
   */
  public OdbWspDefinition(OdbWspProvider pWspProvider, IValueSrcContent<?> pValueSrcContent) {
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getExtension(WspOdbTypes.SCID).getScId();
    fWspProvider = pWspProvider;
    // isWspDefFromVersion later depends on this choice by testing the class of fSrcRootContent.
    if (pValueSrcContent.getExtension(WspOdbTypes.SNAPSHOT) == null)
      fSrcRootContent = new OdbWspSrcNode(this, "");
    else
      fSrcRootContent = new OdbVersionWspSrcNode(this, "");
    // fWspProvider must already be set at this point, because the feature initializers called by
    // refreshWsp read its extension points.
    refreshWsp(pValueSrcContent);
  }

  @Override
  public OdbWspSrcNodeAbstract getSrcRootContent() {
    return fSrcRootContent;
  }

  @Override
  public synchronized ISrcNode getSrcRootGen() {
    // Lazily built under the instance lock, so concurrent callers get the same GenNode.
    if (fSrcRootGen == null) {
      // The generation node is found by turning the workspace code into a path under the
      // provider's generations root; the builder is sized at twice the code length.
      final String vPathWsp = ScIdFactoryMgr.appendScIdAsSafeFsPath(new StringBuilder(fWspCode.length() * 2), fWspCode, false).toString();
      fSrcRootGen = new GenNode(SrcFeaturePaths.findNodeByPath(fWspProvider.getRootWspGenerations(), vPathWsp, false));
    }
    return fSrcRootGen;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public Element getWspProperties(Object... pOptions) {
    // A deep clone, so setting attributes on the result never changes the provider's default
    // properties element.
    Element vResult = (Element) fWspProvider.getDefaultWspProperties().cloneNode(true);
    vResult.setAttribute("desc", fWspDesc);
    vResult.setAttribute(WspFeature.publicWsp.getName(), Boolean.toString(isPublicWsp()));
    vResult.setAttribute(WspFeature.extIt.getName(), Boolean.toString(isExtIt()));
    vResult.setAttribute(WspFeature.airIt.getName(), Boolean.toString(isAirIt()));

    @SuppressWarnings("unchecked")
    IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspRid);
    // The listDrvs attribute is written only when the record has drv reverse links; if every link
    // is filtered out by the check below, it is written as an empty string.
    ValueRevLinksNamed vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if (vRevLinks != null) {
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      for (ILink vDrvLink : vRevLinks.getLinks()) {
        // Links whose both-side property byte equals 54 are left out of the list; the other links
        // add their names, separated by single spaces.
        if (((Byte) vDrvLink.getAdapted(ILinkBothSidePropertiesAdapter.class).getBothSideProperties().getPojo()).byteValue() != 54) {
          if (vSb.length() > 0)
            vSb.append(' ');
          vSb.append(vDrvLink.getAdapted(ILinkNamedAdapter.class).getLinkName());
        }
      }
      // Returns the pooled builder to the pool while taking its text, so vSb must not be used
      // after this call.
      vResult.setAttribute(WSPPROPS_ATT_LIST_DRVS, PoolBuffers.getStringAndFreeStringBuilder(vSb));
    }

    return vResult;
  }

  @Override
  public OdbWspProvider getWspProvider() {
    return fWspProvider;
  }

  /**
   * L'accès à un wsp suit la règle de son provider.
   */
  @Override
  public boolean controlAccess(IUser pUser, UserPermission pPerm) {
    return fWspProvider.controlAccess(pUser, pPerm);
  }

  @Override
  public String getWspTitle() {
    return fWspTitle;
  }

  @Override
  public ISrcServer getPrivateDataFolder(final String pSrcUri) throws Exception {
    // Only the workspace root, given as a null or empty uri, has a private folder; any other uri
    // is logged and gets null.
    if ((pSrcUri != null) && (pSrcUri.length() > 0)) {
      // Dossier privé pour ce wsp, pas l'une de ses ressources.
      LogMgr.publishTrace("getPrivateDataFolder() used on non wsp root uri (not implemnted in DB) : %s", ILogMsg.LogType.Info, pSrcUri);
      return null;
    }

    IUser vUser = ThreadUser.getUser();
    // Accès privé au créateur identifié. Sinon au public
    final ValueString vValueUser = new ValueString(vUser != null ? vUser.getAccount() : "");

    // The folder lookup and its creation run in a single transaction, so a failure in either step
    // rolls both back.
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    final OptimisticUpdateAbstract<ORID> vResult;
    try {
      vDb.begin();
      // The anonymous update computes fResult, which getResult returns after runThis; execute must
      // be able to run more than once, so it reloads the workspace record each time.
      vResult = new OptimisticUpdateAbstract<ORID>(vDb) {
        @Override
        // INV: dans la transaction
        protected void execute() throws Exception {
          @SuppressWarnings("unchecked")
          IRecordStruct<IValueSrcContent<?>> vRecordWsp = (IRecordStruct<IValueSrcContent<?>>) vDb.load(fWspRid);
          ValueRevLinksIBspU<ValueString> vPrivateFolders = vRecordWsp.getRevLinks(WspOdbTypes.REVLINKS_PRIVATE_FOLDER_SRC);
          if (vPrivateFolders != null) {
            // Private folders are keyed by the account string as the link's both-side property; an
            // anonymous user shares the folder keyed by the empty account.
            ILink vLink = vPrivateFolders.getLink(vValueUser);
            // An existing link is reused only when its linker id is valid; otherwise a new folder
            // record is created and linked.
            if ((vLink != null) && vLink.getLinkerId().isValid()) {
              // Ce dossier privé existe déjà
              fResult = vLink.getLinkerId();
              return;
            }
          }
          // Le dossier n'existe pas encore.
          String vNewId = ScIdFactoryMgr.newScId(vDb);
          IRecordStruct<ValueSrcContentId> vRec = vDb.newRecord(null);
          ValueSrcContentId vValuePF = new ValueSrcContentId(vNewId, vRec);
          vRec.setValue(vValuePF);
          vValuePF.getOrCreateExtension(WspOdbTypes.SCID).setScId(vNewId);
          // The user link is set only for an identified user, so an anonymous folder has no owner
          // link.
          if (vUser != null) {
            vValuePF.getOrCreateExtension(WspOdbTypes.LINK_PRIVATE_FOLDER_USER).setLinkedId(vUser.getAdapted(IOdbUserAdapter.class).getRid());
          }
          @SuppressWarnings("unchecked")
          ValueLinkPropsBsp<?, ValueString> vLinkSrc = vValuePF.getOrCreateExtension(WspOdbTypes.LINK_PRIVATE_FOLDER_SRC);
          // This link, with the account as both-side property, is what the lookup above finds on
          // the next call for the same account.
          vLinkSrc.setLinkedId(fWspRid);
          vLinkSrc.setBothSideProperties(vValueUser);
          StatelessSrcNodeId vStatelessNode = new StatelessSrcNodeId(vValuePF, OdbWspDefinition.this);
          // Creating the node as a folder is what makes the new record usable as a folder source.
          vStatelessNode.createAsFolder();
          fResult = vRec.getIdentity();
        }
      }.runThis();

    } catch (Throwable e) {
      // Every failure, including errors, undoes the whole transaction and is rethrown wrapped in
      // an unchecked exception.
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    // The node is built only after the commit, from the committed record id.
    vDb.commit();
    return new OdbPrivateFolderSrcNode(this, "", vResult.getResult());
  }

  @Override
  public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception {
    // Loads the workspace value in the thread's database and parses its stored meta.
    IValueSrcContent<?> vWsp = getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    readWspMeta(vWsp, pWspMetaHandler);
  }

  protected void readWspMeta(IValueSrcContent<?> pWsp, IFragmentSaxHandler pWspMetaHandler) throws IOException, SAXException, Exception {
    // The reader is popped from a shared pool and must go back to it; it is configured by the
    // pool's two flags.
    XMLReader vPooledReader = PoolXmlReader.singleton().popXmlReader(true, false);
    XMLReader vReader = vPooledReader;
    try {
      // For a snapshot workspace the wspUpdate element's own start and end events are dropped,
      // while its child elements and text still reach the handler.
      if (pWsp.getExtension(WspOdbTypes.SNAPSHOT) != null) {
        // cleaning de la balise wspUpdate.
        vReader = new XMLFilterImpl(vReader) {
          @Override
          public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
            // String parsing => reference equality to ensure fast references comparison
            @SuppressWarnings("all")
            boolean vInternedLocalName = pLocalName == "wspUpdate";
            if (!vInternedLocalName) {
              super.startElement(pUri, pLocalName, pQName, pAtts);
            }
          }

          @Override
          public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
            // String parsing => reference equality to ensure fast references comparison
            @SuppressWarnings("all")
            boolean vInternedLocalName = pLocalName == "wspUpdate";
            if (!vInternedLocalName) {
              super.endElement(pUri, pLocalName, pQName);
            }
          }
        };
      }
      // The handler is attached to the filtering reader when there is one, so it only sees the
      // filtered events.
      pWspMetaHandler.initSaxHandlerForRoot(vReader);
      // Parses the WSP extension's meta blob; a workspace value without that extension fails here.
      vReader.parse(new InputSource(pWsp.getExtension(WspOdbTypes.WSP).getWspMeta().getInputStream(false)));
    } finally {
      // The pooled reader, not a wrapping filter, is returned to the pool, even on failure.
      PoolXmlReader.singleton().freeXmlReader(vPooledReader);
    }
  }

  @Override
  public IByteStream readRawWspMeta() throws Exception {
    @SuppressWarnings("unchecked")
    IRecordStruct<IValueSrcContent<?>> vRecordWsp = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspRid);
    // Returns the stored blob as is, without parsing or filtering wspUpdate.
    return vRecordWsp.getValue().getExtension(WspOdbTypes.WSP).getWspMeta();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void writeWspMeta(final InputStream pWspMeta, final Map<String, Object> pWspMetaProps) throws Exception {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    final OptimisticUpdateAbstract<IValueSrcContentId<?>> vUpdate;
    try {
      vDb.begin();
      vUpdate = new OptimisticUpdateAbstract<IValueSrcContentId<?>>(vDb) {
        // Holds the meta written by the first run of execute, because pWspMeta is a stream and can
        // be read only once.
        protected IBlob fBlob;

        @Override
        protected void execute() throws Exception {
          IRecordStruct<IValueSrcContentId<?>> vRecordWsp = (IRecordStruct<IValueSrcContentId<?>>) fDb.load(fWspRid);
          ValueWsp vWsp = vRecordWsp.getValue().getOrCreateExtension(WspOdbTypes.WSP);
          // The first run copies the input stream into the record's blob; a later run on the same
          // update object copies from the saved blob.
          if (fBlob == null) {
            vWsp.getWspMeta().writeFrom(pWspMeta, false, true);
            fBlob = vWsp.getWspMeta();
          } else {
            vWsp.getWspMeta().writeFrom(fBlob, false);
          }
          // The feature props are written on every run, after the meta blob.
          writeWspMetaProps(pWspMetaProps, vWsp);
          vRecordWsp.save();
          fResult = vRecordWsp.getValue();
        }
      }.runThis();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Cached title, description and feature flags are refreshed from the committed value, and
    // events sent, only after the commit succeeds.
    onWspPropsUpdated(vUpdate.getResult());
  }

  /**
   * Cached value, computed by initPublicWsp whenever refreshWsp runs.
   */
  public boolean isPublicWsp() {
    return fPublicWsp;
  }

  public boolean isExtIt() {
    return fExtIt;
  }

  public boolean isAirIt() {
    return fAirIt;
  }

  /**
   * Each feature flag is resolved from the provider's extension points and the stored ValueWsp;
   * the three initializers run only from refreshWsp.
   */
  protected void initPublicWsp(ValueWsp pValueWsp) {
    fPublicWsp = WspFeature.publicWsp.resolveWspFeature(fWspProvider.getExtPoints(), pValueWsp);
  }

  protected void initExtIt(ValueWsp pValueWsp) {
    fExtIt = WspFeature.extIt.resolveWspFeature(fWspProvider.getExtPoints(), pValueWsp);
  }

  protected void initAirIt(ValueWsp pValueWsp) {
    fAirIt = WspFeature.airIt.resolveWspFeature(fWspProvider.getExtPoints(), pValueWsp);
  }

  @Override
  public void updateWsp(Map<String, Object> pOptions) throws Exception {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    IValueSrcContentId<?> vWspValue = null;
    // The transaction begins before the try, so a failure of begin itself is not rolled back here.
    vDb.begin();
    try {
      // The value is loaded inside the transaction so that updateWspProps changes the record being
      // committed.
      vWspValue = vDb.loadValue(fWspRid);
      updateWspProps(vWspValue, pOptions);
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Notification uses the same value instance that was updated, after the commit.
    onWspPropsUpdated(vWspValue);
  }

  protected void updateWspProps(IValueSrcContent<?> pWspValue, Map<String, Object> pOptions) {
    ValueWsp vWsp = pWspValue.getOrCreateExtension(WspOdbTypes.WSP);

    // Only keys that are present replace stored values: a missing title or desc leaves the stored
    // text as it is. A non-String value fails with a ClassCastException.
    String vTitle = (String) pOptions.get("title");
    if (vTitle != null) {
      vWsp.setTitle(vTitle);
    }

    String vDesc = (String) pOptions.get("desc");
    if (vDesc != null) {
      vWsp.setDescription(vDesc);
    }
    // Each feature reads its own user option and updates the ValueWsp; absent options are handled
    // inside the feature.
    WspFeature.publicWsp.writeUserProps2ValueWsp(pOptions, vWsp);
    WspFeature.extIt.writeUserProps2ValueWsp(pOptions, vWsp);
    WspFeature.airIt.writeUserProps2ValueWsp(pOptions, vWsp);
    // Saves the extensions of the workspace value through a stateless node bound to this
    // definition.
    new StatelessSrcNodeId(pWspValue, this).saveExtensions(true);
  }

  @Override
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    // Tous les wsps supprimés, à notifier après le commit
    final List<OdbWspDefinition> vDeleted = new ArrayList<>();
    vDb.begin();
    try {
      // deleteGen is read as a string and parsed, so it is false when absent, null or any text
      // other than "true".
      boolean vDeleteGen = false;
      if (pDeleteParams != null) {
        vDeleteGen = Boolean.parseBoolean((String) pDeleteParams.get("deleteGen"));
      }
      IRecordStruct<IValueSrcContent<?>> vWspRec = vDb.load(fWspRid);
      // Drv and drf workspaces that depend on this one are deleted first, in the same transaction,
      // and this workspace last.
      ValueRevLinksNamed vRevLinksDrv = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);

      // Traitement des drvs
      if ((vRevLinksDrv != null) && !vRevLinksDrv.isEmpty()) {
        Collection<ILink> vList = vRevLinksDrv.getLinks();
        // The links are copied into an array, so the loop does not run over the live reverse-link
        // collection while deletions go on.
        ILink[] vLinks = vList.toArray(new ILink[vList.size()]);
        for (ILink vLink : vLinks) {
          IValueSrcContent<?> vDrvWsp = (IValueSrcContent<?>) vLink.getLinker().getValue();
          OdbWspDefinitionDrv vWspDrv = (OdbWspDefinitionDrv) fWspProvider.getWspDefinition(vDrvWsp.getExtension(WspOdbTypes.SCID).getScId());
          vDeleted.add(vWspDrv);
          // The drv is added to vDeleted before it is deleted; if it fails, the rollback below
          // discards the list along with the changes.
          vWspDrv.delete(vDeleteGen);
        }
      }
      // Traitement des drfs
      ValueRevLinksNamed vRevLinksDrf = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
      if ((vRevLinksDrf != null) && !vRevLinksDrf.isEmpty()) {
        Collection<ILink> vList = vRevLinksDrf.getLinks();
        ILink[] vLinks = vList.toArray(new ILink[vList.size()]);
        for (ILink vLink : vLinks) {
          IValueSrcContent<?> vDrfWsp = (IValueSrcContent<?>) vLink.getLinker().getValue();
          OdbWspDefinitionDrf vWspDrf = (OdbWspDefinitionDrf) fWspProvider.getWspDefinition(vDrfWsp.getExtension(WspOdbTypes.SCID).getScId());
          vDeleted.add(vWspDrf);
          vWspDrf.delete(vDeleteGen);
        }
      }
      // This definition is added last, so deletion events go out for drvs first, then drfs, then
      // this workspace.
      vDeleted.add(this);
      delete(vDeleteGen);
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Events are dispatched only after the commit, one per deleted definition, in deletion order.
    for (OdbWspDefinition vOdbWspDefinition : vDeleted) {
      fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vOdbWspDefinition));
    }
  }

  protected final void delete(boolean pDeleteGen) throws Exception {
    // Generations are removed before the content, and only on request.
    if (pDeleteGen) {
      getSrcRootGen().removeSrc();
    }
    getSrcRootContent().removeSrc();
    // Hook run after every removal, so subclasses can refresh the caches of linked workspaces.
    callLinkedWspForRefreshCacheOnCreateOrDelete();
  }

  public void deletePermanently(final Object... pOptions) {
    // Unlike deleteWsp, generations are deleted by default here; only an explicit false deleteGen
    // option keeps them.
    boolean vDeleteGen = !Options.isFalse(pOptions, "deleteGen");

    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    vDb.begin();

    try {
      IRecordStruct<IValueSrcContent<?>> vWspRec = vDb.load(fWspRid);
      ValueRevLinksNamed vRevLinksDrv = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      // Example: drvs A and B, where A is still used as B's default source. The first pass deletes
      // B and skips A, so vNeedRedo and vProgress are both true and the loop runs again for A.
      if ((vRevLinksDrv != null) && !vRevLinksDrv.isEmpty()) {

        Collection<ILink> vList = vRevLinksDrv.getLinks();
        ILink[] vLinks = vList.toArray(new ILink[vList.size()]);
        // INV: Un drv n'est supprimé que si sa dépendance drv.defaultSrc n'est plus référencée,
        //      sinon on repasse sur la liste.
        boolean vNeedRedo;
        boolean vProgress;
        // A drv whose record is still referenced through its default-source reverse links is
        // skipped and the pass repeated; deleted entries are nulled so each is removed only once.
        // If a pass removes nothing while some drv stays referenced, the deletion fails and is
        // rolled back.
        do {
          vNeedRedo = false;
          vProgress = false;
          for (int i = 0; i < vLinks.length; i++) {
            ILink vLink = vLinks[i];
            if (vLink == null)
              continue;
            // Each pass reloads the drv value, so the reverse links reflect deletions already made
            // in this transaction.
            IValueSrcContent<?> vDrvWsp = vDb.loadValue(vLink.getLinkerId());
            ValueRevLinksMUBsp<?> vUsedBy = vDrvWsp.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
            if ((vUsedBy == null) || !vUsedBy.hasAtLeastOneRevLink()) {
              OdbWspDefinitionDrv vWspDrv = (OdbWspDefinitionDrv) fWspProvider.getWspDefinition(vDrvWsp.getExtension(WspOdbTypes.SCID).getScId());
              vWspDrv.deletePermanently(vDb, vDeleteGen);
              vLinks[i] = null;
              vProgress = true;
            } else {
              vNeedRedo = true;
            }
          }
          // Without this check, a drv that stays referenced would make the loop repeat forever.
          if (vNeedRedo && !vProgress)
            throw new ScException("Derived workspace still referenced, permanent deletion aborted for " + toString());
        } while (vNeedRedo);
      }
      // Drfs have no such ordering rule and are deleted in a single pass after all drvs.
      ValueRevLinksNamed vRevLinksDrf = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
      if ((vRevLinksDrf != null) && !vRevLinksDrf.isEmpty()) {
        Collection<ILink> vList = vRevLinksDrf.getLinks();
        ILink[] vLinks = vList.toArray(new ILink[vList.size()]);
        for (ILink vLink : vLinks) {
          IValueSrcContent<?> vDrfWsp = (IValueSrcContent<?>) vLink.getLinker().getValue();
          OdbWspDefinitionDrf vWspDrf = (OdbWspDefinitionDrf) fWspProvider.getWspDefinition(vDrfWsp.getExtension(WspOdbTypes.SCID).getScId());
          vWspDrf.deletePermanently(vDb, vDeleteGen);
        }
      }
      // The workspace's own records are deleted last, after every drv and drf that links to it.
      deletePermanently(vDb, vDeleteGen);

    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  /**
   * Suppression du wsp à l'intérieur d'une transaction
   */
  protected void deletePermanently(IDatabase pDb, boolean pDeleteGen) {
    // Failing to remove generations is logged but does not stop the deletion of the records.
    if (pDeleteGen) {
      try {
        getSrcRootGen().removeSrc();
      } catch (Exception e) {
        LogMgr.publishException(e, "Deleting workspace generations failed for " + toString());
      }
    }

    // If the workspace record no longer loads, there are no tasks or sources left to delete.
    IRecordStruct<IValueSrcContent<?>> vWspRec = pDb.load(fWspRid);
    if (vWspRec == null) {
      return;
    }

    // Delete tasks
    ValueRevLinksAct vRevLinksTasks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_TASK_WSP);
    // The forthcoming, pending and completed acts are deleted in that order, each group in batches
    // that may commit the transaction.
    if (vRevLinksTasks != null) {
      deleteActs(vRevLinksTasks.getForthcomingActs(), pDb, vWspRec);
      deleteActs(vRevLinksTasks.getPendingActs(), pDb, vWspRec);
      deleteActs(vRevLinksTasks.getCompletedActs(), pDb, vWspRec);
    }

    // Delete les sources
    deletePermanentlySrcTree(pDb, vWspRec);
  }

  /**
   * Supprime l'arbre du wsp en profondeur, les enfants avant leur parent.
   */
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {

    // Parents of the current node, innermost last; the list is local despite its field-like name.
    List<IRecordStruct<IValueSrcContent<?>>> fStackFolder = new ArrayList<>();
    IRecordStruct<IValueSrcContent<?>> vCurrentRec = pWspRec;
    nextNode: while (true) {
      // Children are rescanned from the start after each deletion; entries of children already
      // deleted have been removed from the map, and children that no longer load are skipped.
      Iterator<IValueLink> vIt = vCurrentRec.getValue().getChildrenLinkMap().values().iterator();
      while (vIt.hasNext()) {
        // Descends into the first child whose record still loads, so each node is deleted only
        // after all of its children.
        IRecordStruct<IValueSrcContent<?>> vNewRec = pDb.load(vIt.next().getLinkedId());
        if (vNewRec != null) {
          // Descente dans le premier enfant existant
          fStackFolder.add(vCurrentRec);
          vCurrentRec = vNewRec;
          continue nextNode;
        }
      }

      // Plus d'enfant : suppression du noeud courant
      String vName = vCurrentRec.getValue().getContentName();
      // The name is read before the delete, since it keys the parent's children map.
      pDb.delete(vCurrentRec);
      // An empty stack means the node just deleted was pWspRec, which is always deleted last.
      if (fStackFolder.size() <= 0)
        break;
      vCurrentRec = fStackFolder.remove(fStackFolder.size() - 1);
      // Plus de réference dans le parent à la source supprimée
      if (vCurrentRec != null) {
        // Removing the entry keeps the parent's next scan from finding the deleted child again.
        vCurrentRec.getValue().getChildrenLinkMap().remove(vName);
      }
      // Once the transaction holds more entries than the threshold, it is committed and reopened.
      // Batches committed this way stay committed even if a later step fails and the caller rolls
      // back.
      if (((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();

      }
    }
  }

  /**
   * Post-order iteration over the workspace tree, leaves and folders before their parents, ending
   * with pWspRec.
   */
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(IRecordStruct<IValueSrcContent<?>> pWspRec) {
    return getWspMasterIt(pWspRec);
  }

  protected void deleteActs(ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> pMap, IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    if (pMap == null) {
      return;
    }
    // The loop runs until the map's pojo is empty, so each pass must shrink it through the
    // deletions.
    while (!pMap.getPojo().isEmpty()) {
      // The batch size is what is left of the threshold after the entries already in the
      // transaction. Example: threshold 10000 with 2500 entries pending gives up to 7500 records.
      // If the result is zero or less, no record is loaded, but the commit below resets the
      // transaction so the next pass has the full budget.
      int vThresholdCommit = sThresholdTransactionSizeOnMassiveOperations - ((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size();
      List<IRecordStruct<IValue<?>>> vRecToRemove = new ArrayList<>(sThresholdTransactionSizeOnMassiveOperations);
      Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> vIt = pMap.getPojo().entrySet().iterator();
      // Records are all loaded first and deleted afterwards, so the map is not changed while its
      // iterator is in use.
      for (int vCount = 0; vIt.hasNext() && vCount < vThresholdCommit; vCount++) {
        IRecordStruct<IValue<?>> vTask = pDb.load(vIt.next().getKey().getRid());
        vRecToRemove.add(vTask);
      }
      for (IRecordStruct<IValue<?>> vRecord : vRecToRemove) {
        pDb.delete(vRecord);
      }
      // commit pour limiter la taille de la transaction
      pDb.commit();
      // A fresh transaction is opened for the next batch, and the caller's later work and its
      // commit or rollback also run in it.
      pDb.begin();
    }
  }

  /**
   * Sources of this workspace are addressed by ids as well as by paths.
   */
  @Override
  public boolean isIdAware() {
    return true;
  }

  @Override
  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) {
    try {
      // createWsp
      pWriter.writeStartTag("createWsp");
      // The export is a createWsp script: the current code is stored under varCreatedWspCode and
      // the script stops at the first error.
      pWriter.writeAttribute("varCreatedWspCode", getWspCode());
      pWriter.writeAttribute("haltOnError", "true");
      pWriter.writeEndOpenTag();

      // createParams
      pWriter.writeOpenTag("createParams");
      pWriter.writeStartTag("o");
      // The description is optional; the title and other attributes come from the overridable
      // exportConfigAttrParams.
      if (fWspDesc != null) {
        pWriter.writeAttribute("desc", fWspDesc);
      }
      // Attributes must be written before writeEndOpenTag closes the opening tag of o; child tags
      // follow through exportConfigTagsParams.
      exportConfigAttrParams(pWriter, pOptions);
      pWriter.writeEndOpenTag();
      exportConfigTagsParams(pWriter, pOptions);
      pWriter.writeCloseTag("o");
      pWriter.writeCloseTag("createParams");

      // definition
      readWspMeta(new WspType2WspTypeDef(pWriter));

      // Roles racine
      exportConfigRoles(pWriter, getSrcRootContent(), "createWsp");

      // contenu
      boolean vExportRoles = true;
      // With no options, only roles are exported: roles default to true unless explicitly false,
      // while lifecycle and responsibilities default to false unless explicitly true.
      boolean vExportLc = false;
      boolean vExportResps = false;
      if (pOptions != null) {
        vExportRoles = !Options.isFalse(pOptions.get(SrcFeatureFields.DATAKEY_ROLES));
        vExportLc = Options.isTrue(pOptions.get(SrcFeatureLifeCycle.DATAKEY_LCSTATE));
        vExportResps = Options.isTrue(pOptions.get(SrcFeatureResponsibility.DATAKEY_INVOLVED_USERS));
      }

      // The node walk is skipped entirely when none of the three options is set.
      if (vExportRoles || vExportLc || vExportResps) {

        // Walks every node under the content root.
        SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(getSrcRootContent());
        String vCreateNodeExported;
        for (ISrcNode vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
          vCreateNodeExported = null;
          // Roles
          if (vExportRoles) {
            // The returned tag name tells whether a createSrcNode element was opened for this
            // node.
            vCreateNodeExported = exportConfigRoles(pWriter, vNode, vCreateNodeExported);
          }
          // An element opened for a node is closed before moving to the next node, so
          // createSrcNode elements are never nested.
          if (vCreateNodeExported != null) {
            pWriter.writeCloseTag(vCreateNodeExported);
          }
        }
      }
      // Any writing or reading failure is rethrown unchecked through the wrapping below.
      pWriter.writeCloseTag("createWsp");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Writes a specifyRoles element for a node that has declared users and returns the name of the
   * element still open for that node. When pCreateNodeAlreadyExported is null, a createSrcNode
   * element is opened first and its name returned, and the caller must close it; the root call
   * passes "createWsp" so the roles go directly inside createWsp.
   */
  protected String exportConfigRoles(IXmlWriter pWriter, ISrcNode pNode, String pCreateNodeAlreadyExported) throws Exception {
    IRolesSpecifier vRolesSpec = pNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    if (vRolesSpec != null) {
      Collection<String> vUsers = vRolesSpec.getDeclaredUsers();
      if (!vUsers.isEmpty()) {
        // createSrcNode is opened only when there are roles to write, so nodes without declared
        // users add nothing to the export.
        if (pCreateNodeAlreadyExported == null) {
          pCreateNodeAlreadyExported = "createSrcNode";
          pWriter.writeStartTag(pCreateNodeAlreadyExported);
          pWriter.writeAttribute("srcUri", pNode.getSrcUri());
          // Content status 2 is exported as folder and any other status as file.
          pWriter.writeAttribute("type", (pNode.getContentStatus() == 2) ? "folder" : "file");
          pWriter.writeEndOpenTag();
        }
        pWriter.writeStartTag("specifyRoles");
        pWriter.writeEndOpenTag();
        for (String vUser : vUsers) {
          Collection<String> vAllowed = vRolesSpec.getAllowedRoles(vUser);
          if (!vAllowed.isEmpty()) {
            pWriter.writeStartTag("allowRoles");
            pWriter.writeAttribute("account", vUser);
            // Roles are joined with spaces, with the builder sized at about 12 characters per
            // role; example: [reader, writer] gives "reader writer".
            StringBuilder vSb = new StringBuilder(vAllowed.size() * 12);
            for (String vRole : vAllowed) {
              vSb.append(vRole).append(' ');
            }
            // Drops the trailing space; this is always possible because the collection was checked
            // to be non-empty.
            vSb.setLength(vSb.length() - 1);
            pWriter.writeAttribute("roles", vSb);
            pWriter.writeEndEmptyTag();
          }
          // A user with both allowed and denied roles gets one allowRoles and one denyRoles
          // element; a user with neither gets no element.
          Collection<String> vDenied = vRolesSpec.getDeniedRoles(vUser);
          if (!vDenied.isEmpty()) {
            pWriter.writeStartTag("denyRoles");
            pWriter.writeAttribute("account", vUser);
            StringBuilder vSb = new StringBuilder(vDenied.size() * 12);
            for (String vRole : vDenied) {
              vSb.append(vRole).append(' ');
            }
            vSb.setLength(vSb.length() - 1);
            pWriter.writeAttribute("roles", vSb);
            pWriter.writeEndEmptyTag();
          }
        }
        pWriter.writeCloseTag("specifyRoles");
      }
    }
    return pCreateNodeAlreadyExported;
  }

  /**
   * Adds the title attribute when one is set; extension point for subclasses to add more
   * attributes to the o element.
   */
  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    if (getWspTitle() != null) {
      pWriter.writeAttribute("title", getWspTitle());
    }
  }

  /**
   * Extension point for subclasses to write child tags inside o; empty here.
   */
  protected void exportConfigTagsParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
  }

  @Override
  public List<Object> listDependencies() {
    // Returns null, not an empty list.
    return null;
  }

  public String canonizeRefUri(final String pRefUri) {
    // Only uris in source-id form are rewritten; any other uri is returned as given.
    if (SrcFeatureIds.isSrcId(pRefUri)) {
      IDatabase vDb = getDbDriver().getThreadLocalDatabase();

      String vScId = SrcFeatureIds.extractIdValueFromSrcId(pRefUri);
      // The ScIdIndex manager maps scIds to record ids.
      IIndexMonoDbMgr<String, ORID> vIdx = vDb.getManager("ScIdIndex");
      ORID vOrid = vIdx.get(vScId);
      if (vOrid != null) {
        IValueSrcContentId<?> vSrcContent = (IValueSrcContentId<?>) vDb.loadValue(vOrid);
        if (vSrcContent != null) {
          String vCanonicScId = vSrcContent.getPublicScId();
          // The id is rebuilt only when the record has a public scId that differs from the
          // requested one; a missing index entry, record or public id leaves pRefUri unchanged.
          if (vCanonicScId != null && !vCanonicScId.equals(vScId)) {
            return SrcFeatureIds.buildSrcIdFromIdValue(vCanonicScId);
          }
        }
      }
    }
    return pRefUri;
  }

  @Override
  public ISrcTask createTask(Object... pOptions) {
    // Creates a task record, owned by this workspace, inside its own transaction.
    IDatabase vDb = fWspProvider.fDbDriver.getThreadLocalDatabase();

    vDb.begin();
    StatelessSrcAnnot vStateless;
    try {
      // The double cast turns the untyped new record into the typed record struct used below.
      IRecordStruct<IValueSrcContent<?>> vRec = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vDb.newRecord(null);
      vDb.enforceRid(vRec); // final rid before the save: the workspace's rev link (lnkTaskWsp) records it (as saveMaster does for new nodes)
      // The content name comes from the DATAKEY_CONTENTNAME option.
      vRec.setValue(WspOdbTypes.SRC_CONTENT_ID.toValue(Options.get(pOptions, SrcFeatureFields.DATAKEY_CONTENTNAME), vRec));
      // The task extension points to the workspace record.
      vRec.getValue().getOrCreateExtension(WspOdbTypes.TASK).setWspOwner(fWspRid);
      vStateless = new StatelessSrcAnnot(vRec.getValue(), this);
      // The task is created as a file source by the stateless annotation node.
      vStateless.createAsFile();
    } catch (Throwable e) {
      vDb.rollback();
      throw LogMgr.wrapMessage(e, "Create task failed.");
    }
    // Failures are rolled back and rethrown with a "Create task failed." message; the wrapper is
    // returned only after the commit.
    vDb.commit();
    return new OdbWspSrcAnnot(this, vStateless);
  }

  /************************************* ISrcCollectionHandler : la collection "air" *****************************/
  // Sources "dans l'air" : hors de l'arbre du wsp, liées à sa racine par LINK_AIR_WSP (uri "/~air/<scId>/<nom>").
  // Le noeud racine ne donne cet aspect que si le wsp a la propriété airIt.

  public static final String COLLECTION_AIR = "air";

  @Override
  public Iterator<ISrcContent> scanCollection(String pCollection) throws Exception {
    // Any name other than "air" is rejected with an ScException.
    if (!COLLECTION_AIR.equals(pCollection)) throw new ScException("Collection unknown : " + pCollection);
    IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspRid);
    IValueRevLinks<?> vAirs = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_AIR_WSP);
    List<ISrcContent> vResult = new ArrayList<ISrcContent>();
    // All air sources are read into a list before the iterator is returned; a workspace without
    // air reverse links gives an empty iterator.
    if (vAirs != null) for (ILink vLink : vAirs.getLinks()) {
      vResult.add(new OdbAirSrcNode(this, createStatelessSrcContentFromMaster((IValueSrcContent<?>) vLink.getLinker().getValue())));
    }
    return vResult.iterator();
  }

  /**
   * Crée une source dans l'air, nommée par l'option {@link SrcFeatureFields#DATAKEY_CONTENTNAME} (à défaut son scId), de
   * contenu pContent (fichier vide si null).
   */
  @Override
  public ISrcContent createEntry(String pCollection, InputStream pContent, Map<String, Object> pOptions) throws Exception {
    // Only the "air" collection is supported; other names are rejected.
    if (!COLLECTION_AIR.equals(pCollection)) throw new ScException("Collection unknown : " + pCollection);
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    StatelessSrcNodeId vStateless;
    vDb.begin();
    try {
      String vNewId = ScIdFactoryMgr.newScId(vDb);
      // A missing name option, or null options, names the entry by its new scId.
      Object vName = pOptions != null ? pOptions.get(SrcFeatureFields.DATAKEY_CONTENTNAME) : null;
      IRecordStruct<ValueSrcContentId> vRec = vDb.newRecord(null);
      // The name is taken from the option's string form, so a non-String option is accepted.
      ValueSrcContentId vValue = new ValueSrcContentId(vName != null ? vName.toString() : vNewId, vRec);
      vRec.setValue(vValue);
      vValue.getOrCreateExtension(WspOdbTypes.SCID).setScId(vNewId);
      // This link to the workspace record is what scanCollection follows through REVLINKS_AIR_WSP.
      vValue.getOrCreateExtension(WspOdbTypes.LINK_AIR_WSP).setLinkedId(fWspRid);
      vStateless = new StatelessSrcNodeId(vValue, this);
      vStateless.createAsFile();
    } catch (Throwable e) {
      vDb.rollback();
      throw LogMgr.wrapMessage(e, "Create air entry failed.");
    }
    // The record is committed before the content is written.
    vDb.commit();
    OdbAirSrcNode vNode = new OdbAirSrcNode(this, vStateless);
    // The content is written after the commit, outside the transaction above, so a failed write
    // leaves the entry created. A null pContent leaves an empty file.
    if (pContent != null) SrcFeatureStreams.writeFrom(vNode, pContent);
    return vNode;
  }

  /**
   * Met dans l'air pNode, un noeud de l'arbre de ce wsp (ou un noeud d'atelier qui l'enveloppe) : il garde son identité.
   */
  @Override
  public ISrcNode addEntry(String pCollection, ISrcNode pNode, Map<String, Object> pOptions) throws Exception {
    // Only the "air" collection is supported; other names are rejected.
    if (!COLLECTION_AIR.equals(pCollection)) throw new ScException("Collection unknown : " + pCollection);
    OdbWspSrcNodeAbstract vOdbNode = pNode.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
    // Unwraps SrcContentWrapper layers one at a time until one of them exposes the workspace node
    // aspect, or until a layer is not a wrapper.
    for (ISrcContent vSub = pNode; vOdbNode == null && vSub instanceof SrcContentWrapper; vOdbNode = vSub.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE)) vSub = ((SrcContentWrapper) vSub).getSubSrcNode();
    if (vOdbNode == null) throw new ScException("Not a source of this workspace : " + pNode.getSrcUri());
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    StatelessSrcNode vStateless;
    vDb.begin();
    try {
      // The move acts on the stateless node behind the stateful node, read under the current
      // security mode.
      vStateless = vOdbNode.getStatelessNode(ScSecurity.isEnhancedSecurity());
      // Only id-backed nodes with a positive content status can move; others fail as not found,
      // and the transaction is rolled back.
      if (!(vStateless instanceof StatelessSrcNodeId) || vStateless.getContentStatus() <= 0) throw new ScException("Source not found : " + pNode.getSrcUri());
      ((StatelessSrcNodeId) vStateless).moveToAir(fWspRid);
    } catch (Throwable e) {
      vDb.rollback();
      throw LogMgr.wrapMessage(e, "Move to air failed.");
    }
    vDb.commit();
    // Objects retained by the database during the move are cleared once it is committed.
    vDb.getRetainedObjects().clear();
    return new OdbAirSrcNode(this, vStateless);
  }

  @Override
  public ISrcTask loadTask(Object pActId) {
    // Accepts either an ORID or any object whose string form is a record id, such as "#12:3".
    ORID vTaskId = (pActId instanceof ORID) ? (ORID) pActId : new ORecordId(pActId.toString());
    IDatabase vDb = fWspProvider.fDbDriver.getThreadLocalDatabase();
    return new OdbWspSrcAnnot(this, new StatelessSrcAnnot((IValueSrcContent<?>) vDb.loadValue(vTaskId), this));
  }

  /**
   * True when the workspace was built from a value with the SNAPSHOT extension.
   */
  public boolean isWspDefFromVersion() {
    return fSrcRootContent instanceof OdbVersionWspSrcNode;
  }

  public ISrcSystem getSrcSystemRootGen() {
    return fSrcSystemGen;
  }


  /**
   * The driver, and so the thread's database, is shared with the provider.
   */
  public IDbDriver getDbDriver() {
    return fWspProvider.getDbDriver();
  }

  public ORID getWspRid() {
    return fWspRid;
  }

  /**
   * The root master record is the workspace record itself here.
   */
  public ORID getRootRidMaster() {
    return fWspRid;
  }

  public IHistoController getHistoController() {
    return fWspProvider.fHistoController;
  }

  public IHistoController getHistoControllerPrivateFolder() {
    return fWspProvider.fHistoControllerPrivateFolder;
  }

  public IVersionController getVersionController() {
    return fWspProvider.fVersionController;
  }

  /**
   * @return la session (stateless) en cours sur cette source (stateful).
   */
  public StatelessSrcNode getPendingSession(OdbWspSrcNodeAbstract pStatefulNode) {
    // Reads the calling thread's map only, so a session started on another thread is not seen.
    return (getPendingSessions().get()).get(pStatefulNode);
  }

  /**
   * Indique la session en cours de process sur cette source (stateful).
   * Attention, la source stateless doit correspondre à la source stateful en cours d'accès.
   *
   * @param pStatefulNode
   * @param pStatelessNode
   * @return l'ancienne session qui pouvait exister sur cette source
   */
  public StatelessSrcNode startPendingSession(OdbWspSrcNodeAbstract pStatefulNode, StatelessSrcNode pStatelessNode) {
    assert pStatelessNode != null;
    // Replaces any session already stored for this node and returns it, or null.
    StatelessSrcNode vResult = (getPendingSessions().get()).put(pStatefulNode, pStatelessNode);
    return vResult;
  }

  /**
   * Supprime la session courante stockée pour cette source stateful
   *
   * @param pStatefulNode
   * @return la session qui était déclarée en cours sur cette source (ou null)
   */
  public StatelessSrcNode endPendingSession(OdbWspSrcNodeAbstract pStatefulNode) {
    // Returns null when no session was stored for this node on this thread.
    StatelessSrcNode vResult = (getPendingSessions().get()).remove(pStatefulNode);
    return vResult;
  }

  /**
   * Created lazily under the instance lock; the ThreadLocal then keeps one map per thread.
   */
  protected synchronized PendingSessions getPendingSessions() {
    if (fPendingSesions == null) {
      fPendingSesions = new PendingSessions();
    }
    return fPendingSesions;
  }

  /************************************* FACTORY DE SOURCES STATELESS ***************************************/

  /**
   * Crée dynamiquement la source stateless adaptée au type de cette valeur
   */
  public StatelessSrcNode createStatelessSrcContentFromValue(final IValueSrcContent<?> pValueSrc) {
    // The checks run in order: a TASK extension wins over a PROXY extension, and a value with
    // neither becomes a plain id node.
    if (pValueSrc.getExtension(WspOdbTypes.TASK) != null) {
      return new StatelessSrcAnnot(pValueSrc, this);
    }
    if (pValueSrc.getExtension(WspOdbTypes.PROXY) != null) {
      return StatelessSrcNodePrx.getProxyFromValue(pValueSrc, this);
    }
    return new StatelessSrcNodeId(pValueSrc, this);
  }

  /**
   * In this class a master value is turned into a stateless node exactly as any other value.
   */
  public StatelessSrcNode createStatelessSrcContentFromMaster(final IValueSrcContent<?> pMasterSrc) {
    return createStatelessSrcContentFromValue(pMasterSrc);
  }

  /**
   * Delegates to the content root and rethrows any checked exception unchecked.
   */
  public StatelessSrcNode createStatelessNodeFromMaster(final IValueSrcContent<?> pMasterSrc) {
    try {
      return fSrcRootContent.getStatelessNodeFromMaster(pMasterSrc);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Here the master record is already writable, so its rid is returned unchanged and pDb is not
   * used.
   */
  public ORID getOrCreateWritableRidFromMaster(final ORID pMasterRid, IDatabase pDb) {
    return pMasterRid;
  }

  /************************************* ÉVÉNEMENTS ***************************************/

  protected void onWspPropsUpdated(IValueSrcContentId<?> pValueSrcContent) {
    // The flags are captured before refreshWsp so that changes can be detected afterwards.
    boolean vExtIt = isExtIt();
    boolean vAirIt = isAirIt();
    refreshWsp(pValueSrcContent);
    fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
    // Linked workspaces are notified only when extIt or airIt changed; a change to title,
    // description or publicWsp alone stays local.
    if (vExtIt != isExtIt() || vAirIt != isAirIt()) {
      List<String> vWspsToInform = getCacheWspsToInform();
      for (String vWspCd : vWspsToInform) {
        OdbWspDefinition vSubWspDef = fWspProvider.getWspDefinition(vWspCd);
        // The event flag is true only when extIt changed. Example: airIt flips while extIt stays
        // the same, so linked workspaces refresh down the chain without dispatching events.
        vSubWspDef.onWspPropsParentUpdated(this, pValueSrcContent, vExtIt != isExtIt());
      }
    }
  }

  /**
   * Propagates a parent's property change down through the cached linked workspaces recursively,
   * passing this definition as the parent at each level.
   */
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
    if (pDispatchEvent) {
      fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
    }
    List<String> vWspsToInform = getCacheWspsToInform();
    for (String vWspCd : vWspsToInform) {
      OdbWspDefinition vSubWspDef = fWspProvider.getWspDefinition(vWspCd);
      // The chain ends at workspaces whose cached list is empty.
      vSubWspDef.onWspPropsParentUpdated(this, pValueSrcContent, pDispatchEvent);
    }
  }

  /**
   * Called from the constructor and after each committed property update; a value without a WSP
   * extension gives null title and description.
   */
  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    fWspTitle = vWsp != null ? vWsp.getTitle() : null; // Le titre peut être null
    fWspDesc = vWsp != null ? vWsp.getDescription() : null; // idem
    // The feature initializers receive null when the WSP extension is missing.
    initPublicWsp(vWsp);
    initExtIt(vWsp);
    initAirIt(vWsp);
  }

  /**
   * @return true si le champ est intimement propre à la source (dans le cas set field d'une source clonée). <br>
   *         false si il faut précisément faire un set field dans la source d'origine au lieu de juste le répercuter dans le récipiendaire cloné.
   */
  public boolean isFieldInStateless(String pDataKey) {
    // Keys are compared by reference, so only the shared constants match; an equal string built
    // elsewhere returns false.
    if (pDataKey == SrcFeatureFields.DATAKEY_MODIFICATIONUSER) {
      return true;
    }
    if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE) {
      return true;
    }
    if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT) {
      return true;
    }
    if (pDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY) {
      return true;
    }
    if (pDataKey == SrcFeatureClone.DATAKEY_CLN_TYPE) {
      return true;
    }
    if (pDataKey == SrcFeatureHistory.DATAKEY_SRCTRASHED) {
      return true;
    }
    return false;
  }

  /**
   * Notifie les changements et distribue aux clones les attributs à propager;
   *
   * @param pNode
   * @param pStatelessCommited
   *          : Le stateless à éventuellement propager
   */
  public void dispatchSrcContentChanged(final OdbWspSrcNodeAbstract pNode, final OptimisticUpdateAbstract<StatelessSrcNode> pStatelessCommited, final boolean pAlsoInOwnWsp) {
    try {
      // While a transaction is open on this thread, the same call is queued to run after the
      // commit, when it takes the other branch.
      if (getDbDriver().getThreadLocalDatabase().getTransaction().getStatus() == OTransaction.TXSTATUS.BEGUN) {
        getDbDriver().getThreadLocalDatabase().addAfterCommitTask(new Callable<Void>() {

          @Override
          public Void call() throws Exception {
            dispatchSrcContentChanged(pNode, pStatelessCommited, pAlsoInOwnWsp);
            return null;
          }

        });
      } else {
        // Resource nodes get clone updates but no srcContentChanged events.
        boolean vIsRes = (WspSrcUtil.getWspNodeType(pNode.getSrcUri())) == IWspSrc.WspNodeType.resource;

        IRepository vRepos = fWspProvider.getRepository();

        // Trashed nodes get only the event for this workspace, with no clone broadcast and no
        // notification of linked workspaces.
        if (pNode instanceof OdbTrashedSrcNode) {
          // Pas de distributions "clonesUpdates" pour les corbeilles
          vRepos.dispatchExternalEvent(new SrcChangedEvt(fWspCode, IWspExternalEvent.WspExtEvtType.srcContentChanged, pNode.getSrcUri(), UriEventType.TYPE_EVENT_UPDT));
          return;
        }

        // The committed stateless node is used when one is given, otherwise it is read from the
        // node under the current security mode.
        StatelessSrcNode vNode = (pStatelessCommited != null) ? pStatelessCommited.getResult() : pNode.getStatelessNode(ScSecurity.isEnhancedSecurity());

        // The writable value may be null; its rid decides below whether derived workspaces get
        // clone updates.
        IValueSrcContent<?> vNodeValue = vNode.getWritableValue(false);
        int vDepthAdds = vNode.getDepthAdds();

        // Clones of the node in this workspace are updated first.
        CloneUpdaterAuto.broadcastUpdatesAuto(vNode, vDepthAdds);

        // The event for this workspace is sent only when asked for, for non-resource nodes, and
        // when a repository exists.
        if (pAlsoInOwnWsp && !vIsRes && (vRepos != null)) {
          vRepos.dispatchExternalEvent(new SrcChangedEvt(fWspCode, IWspExternalEvent.WspExtEvtType.srcContentChanged, pNode.getSrcUri(), UriEventType.TYPE_EVENT_UPDT));
        }

        ORID vNodeRid = (vNodeValue != null) ? vNodeValue.getMainRecord().getIdentity() : null;
        // Linked workspaces are visited when there is a record to compare, or when the node is not
        // a resource so that events must still be sent.
        if ((vNodeRid != null) || !vIsRes) {
          List<String> vWspsToInform = getCacheWspsToInform();
          for (String vWspCd : vWspsToInform) {
            if (vNodeRid != null) {
              OdbWspDefinition vWspDefDr = fWspProvider.getWspDefinition(vWspCd);
              // The derived workspace's view of the node is built from the same master value.
              StatelessSrcNode vNodeDr = vWspDefDr.createStatelessSrcContentFromMaster(vNode.getMasterValue());
              // Clone updates go to a derived workspace only when its default content is this same
              // record; a derived workspace whose default content is another record is left
              // unchanged.
              if (vNodeDr.getDefaultContentStatus().getMainRecord().getIdentity().equals(vNodeRid)) {
                vNodeDr.setNodeLnkParent(StatelessFactory.createParentFromChild(vNodeDr, vWspDefDr));
                CloneUpdaterAuto.broadcastUpdatesAuto(vNodeDr, vDepthAdds);
              }
            }
            // Each linked workspace gets an event under its own code with the same source uri.
            if (!vIsRes && (vRepos != null)) {
              vRepos.dispatchExternalEvent(new SrcChangedEvt(vWspCd, IWspExternalEvent.WspExtEvtType.srcContentChanged, pNode.getSrcUri(), UriEventType.TYPE_EVENT_UPDT));
            }
          }
        }

      }
    } catch (Exception e) {
      // Failures are logged and not thrown, so a failed dispatch never fails the caller.
      LogMgr.publishException(e);
    }
  }

  /**
   * Informe le repos que le noeud est déplacé dans le wsp.
   */
  public void dispatchSrcMoveIntraWsp(final OdbWspSrcNodeAbstract pFrom, final OdbWspSrcNodeAbstract pTo, final boolean pAlsoInOwnWsp) {
    try {
      // Deferred until after the commit while a transaction is open, like
      // dispatchSrcContentChanged.
      if (getDbDriver().getThreadLocalDatabase().getTransaction().getStatus() == OTransaction.TXSTATUS.BEGUN) {
        getDbDriver().getThreadLocalDatabase().addAfterCommitTask(new Callable<Void>() {

          @Override
          public Void call() throws Exception {
            dispatchSrcMoveIntraWsp(pFrom, pTo, pAlsoInOwnWsp);
            return null;
          }

        });
      } else {
        IRepository vRepos = fWspProvider.getRepository();
        if (vRepos != null) {
          // Without a repository nothing is sent; the event for this workspace is sent only when
          // asked for.
          if (pAlsoInOwnWsp) {
            vRepos.dispatchExternalEvent(new SrcMovedEvt(fWspCode, pFrom.getSrcUri(), pTo.getSrcUri()));
          }

          // Every linked workspace gets the move with the same from and to uris.
          List<String> vWspsToInform = getCacheWspsToInform();
          for (String vWspCd : vWspsToInform) {
            vRepos.dispatchExternalEvent(new SrcMovedEvt(vWspCd, pFrom.getSrcUri(), pTo.getSrcUri()));
          }
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Informe le repository du changement des métas de la source
   *
   * @param pNode
   */
  public void dispatchSrcMetaChanged(final ISrcNode pNode, final UriEventType pEventType) {
    try {
      // Deferred until after the commit while a transaction is open; only this workspace is
      // notified, not linked ones.
      if (getDbDriver().getThreadLocalDatabase().getTransaction().getStatus() == OTransaction.TXSTATUS.BEGUN) {
        getDbDriver().getThreadLocalDatabase().addAfterCommitTask(new Callable<Void>() {

          @Override
          public Void call() throws Exception {
            dispatchSrcMetaChanged(pNode, pEventType);
            return null;
          }

        });
      } else {
        IRepository vRepos = fWspProvider.getRepository();
        if (vRepos != null) {
          // The event type given by the caller is passed through unchanged.
          vRepos.dispatchExternalEvent(new SrcChangedEvt(fWspCode, IWspExternalEvent.WspExtEvtType.srcMetaChanged, pNode.getSrcUri(), pEventType));
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /************************************* CACHE POUR NOTIFICATIONS DRVS/DRFS ***************************************/

  /**
   * Fournit la liste CACHEE des codes des wsps dérivés à informer d'un événement sur cette source.
   * Si non calculée, elle est recalculée à partir des drfs et des drvs.
   */
  protected List<String> getCacheWspsToInform() {
    // The volatile field is read once, so a concurrent refresh cannot swap the list between the
    // null check and the return.
    List<String> vCache = fCacheWspsToInform;
    // Two threads that find the cache empty may both rebuild it; the list written last is kept.
    return vCache != null
      ? vCache
      : refreshCacheWspsToInform((IValueSrcContent<?>) getDbDriver().getThreadLocalDatabase().loadValue(fWspRid));
  }

  protected List<String> refreshCacheWspsToInform(IValueSrcContent<?> pValueSrcContent) {
    // Drf codes come first in the list, followed by drv codes.
    List<String> vNewCache = new ArrayList<>();
    ValueRevLinksNamed vRevLinksDrafts = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
    if (vRevLinksDrafts != null) {
      // Drfs are keyed by the entry name, which is used directly as a workspace code.
      for (Map.Entry<String, IValueRevLinks<?>> vEntry : vRevLinksDrafts.entrySet()) {
        // RevLinks
        @SuppressWarnings("unchecked")
        ValueRevLinksUUBsp<ValueByte> vLnk = (ValueRevLinksUUBsp<ValueByte>) vEntry.getValue();
        // Drfs whose both-side property byte equals 64 are left out of the cache.
        if (vLnk.getBothSideProperties().getPojo().byteValue() != 64) {
          vNewCache.add(vEntry.getKey());
        }
      }
    }
    // Adds the drvs before the list is published, so readers never see a partial cache.
    xRefreshCacheWspDrvsToInform(pValueSrcContent, vNewCache);
    // Published only after the list is complete.
    fCacheWspsToInform = vNewCache;
    return vNewCache;
  }

  /**
   * Appends the scId of each drv whose content status is not -1.
   */
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent, List<String> pNewCache) {
    ValueRevLinksNamed vRevLinksDrv = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if (vRevLinksDrv != null) {
      for (ILink vLink : vRevLinksDrv.getLinks()) {
        try {
          IValueSrcContent<?> vDrv = (IValueSrcContent<?>) vLink.getLinker().getValue();
          // Drvs with content status -1 are skipped and receive no notifications.
          if (vDrv.getContentStatus() != -1) {
            pNewCache.add(vDrv.getExtension(WspOdbTypes.SCID).getScId());
          }
        } catch (Exception e) {
          // A drv that fails to load is logged and skipped, so one bad link does not stop the
          // others.
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Point d'extension pour les sous-classes : rafraîchit le cache des wsps liés lors d'une création ou d'une suppression.
   */
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
  }

  /**
   * Search on this workspace uses the shared OrientDB search executor.
   */
  @Override
  public void listExecutors(List<ISearchExecutor> pListToAppend) throws Exception {
    // Appends the same singleton on every call, without checking for duplicates.
    pListToAppend.add(SearchExecutorOdb.SINGLETON);
  }

  @Override
  public String toString() {
    // Code, title and rid only; used in error and log messages.
    return "WspDef[code=" + fWspCode + ", title=" + fWspTitle + ", rid=" + fWspRid + "]";
  }


  /**
   * Workspace scId, set once in the constructor from the SCID extension.
   */
  protected String fWspCode;

  /**
   * Cached title from the WSP extension; null when not set.
   */
  protected String fWspTitle;

  /**
   * Cached description; null when not set, in which case exportConfig omits desc.
   */
  protected String fWspDesc;

  /**
   * Supplies the database driver, extension points, event manager, repository and the definitions
   * of linked workspaces.
   */
  protected OdbWspProvider fWspProvider;

  /**
   * Noeud racine du contenu, utilisé aussi pour l'accès aux roles
   */
  protected OdbWspSrcNodeAbstract fSrcRootContent;

  /**
   * Record id of the workspace record; every load in this class starts from it.
   */
  protected ORID fWspRid;

  /**
   * The three feature flags start false and are set by refreshWsp.
   */
  protected boolean fPublicWsp = false;

  protected boolean fExtIt = false;

  protected boolean fAirIt = false;

  /**
   * Starts null; returned by getSrcSystemRootGen.
   */
  protected ISrcSystem fSrcSystemGen = null;

  /**
   * Built lazily by getSrcRootGen under the instance lock.
   */
  protected ISrcNode fSrcRootGen = null;

  /**
   * Codes of linked workspaces to notify; null until first computed by refreshCacheWspsToInform.
   */
  protected volatile List<String> fCacheWspsToInform;

  /**
   * Created on first use by getPendingSessions.
   */
  protected PendingSessions fPendingSesions;
}
