/*
 * Provides the common base for workspace source nodes stored in an OrientDB database, exposing
 * them through the generic source-node and aspect contracts. Reads go to a StatelessSrcNode from
 * the abstract getStatelessNode, usually under the security mode reported by ScSecurity. Writes
 * run in OptimisticUpdateAbstract blocks on the thread-local database, mostly between begin and
 * commit with rollback and TunneledException wrapping on failure, then send change events through
 * the shared OdbWspDefinition. getAspect answers with this node, the workspace definition, or
 * inner wrappers that load a sub-aspect from the stateless node on demand and drop it after each
 * write. createWspSrcNode maps reserved URI prefixes to specialised subclasses, and content reads
 * pass through RenamedContentBuilder's cache held in two fields here.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;
import com.velvevo.src.helpers.base.SrcNodeBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksMUNamed;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodePrx;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoMeta;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class OdbWspSrcNodeAbstract extends SrcNodeBase
    implements
    IFindContentByIdAspect,
    IFindNodeByIdAspect,
    IFindUriByIdAspect,
    IIdAspect,
    IFieldsProviderAspect,
    IFieldsUpdaterAspect,
    ICopyMoveAspect,
    IUserRoles,
    ISrcTaskHandler,
    RenamedContentBuilder.ICachableContent{

  /**
   * Event type sent by LifeCycle.updateLc after its commit, keyed on the life-cycle state data
   * key.
   */
  public static final UriEventType URIEVENTTYPE_LC = new UriEventType.UriEventTypeMeta(SrcFeatureLifeCycle.DATAKEY_LCSTATE);

  /**
   * Event type sent after any responsibility write (update, removal, or setting one user's
   * responsibilities), keyed on the involved-users data key.
   */
  public static final UriEventType URIEVENTTYPE_RSP = new UriEventType.UriEventTypeMeta(SrcFeatureResponsibility.DATAKEY_INVOLVED_USERS);

  /**
   * Reserved URI prefixes tested by createWspSrcNode to pick the node subclass; an ordinary URI
   * never starts with "/~".
   */
  public static final String PREFIXURI_AIRITEM = "/~air/";
  public static final String PREFIXURI_EXTITEM = "/~ext/";
  public static final String PREFIXURI_ANNOT = "/~annot/";

  protected static final String PREFIXURI_HISTORYITEM = "/~history/";
  protected static final String PREFIXURI_TRASHNODES = "/~history~trash/";
  protected static final String PREFIXURI_TRANSIENT = "/~transient/";
  protected static final String PREFIXURI_TRANSIENT_NOSLASH = "/~transient";

  /**
   * Definition under which getAspect returns this node itself, so callers holding only the generic
   * interface can reach the database-backed node.
   */
  public static final ISrcAspectDef<OdbWspSrcNodeAbstract> ODBWSPSRCNODE_ASPECT_TYPE = new SrcAspectDef<OdbWspSrcNodeAbstract>(OdbWspSrcNodeAbstract.class);

  /**
   * Orders contents by ascending last-modification time.
   */
  protected static final Comparator<? super ISrcContent> COMPARATOR_LASTMODIF = new Comparator<ISrcContent>() {
    @Override
    public int compare(ISrcContent pSrc1, ISrcContent pSrc2) {
      // The long difference is reduced to -1, 0 or 1 instead of being cast to int, which would
      // lose the sign for gaps beyond the int range, e.g. a gap of 3000000000 ms.
      long vRes = pSrc1.getLastModif() - pSrc2.getLastModif();
      return (vRes > 0) ? 1 : ((vRes < 0) ? -1 : 0);
    }
  };

  /**
   * Shared by every node built from this one: it supplies the database driver, provider, pending
   * field sessions and event dispatch.
   */
  protected final OdbWspDefinition fWspDefinition;
  /**
   * Read and replaced by RenamedContentBuilder through ICachableContent; null until content has
   * been cached for this node.
   */
  protected Reference<IBlob> fCacheContent = null;
  /**
   * Companion timestamp of the cached content; -1 means none has been recorded.
   */
  protected long fCacheLastTimestamp = -1;

  public OdbWspSrcNodeAbstract(OdbWspDefinition pWspDefinition, String pUri) {
    // fUri is inherited from SrcNodeBase and is the base for child URIs and node-type checks.
    fUri = pUri;
    fWspDefinition = pWspDefinition;
  }

  /**
   * Definitions are compared by identity and the first match wins. Aspects this class implements
   * return this; the roles, life-cycle and responsibility aspects return a fresh wrapper on each
   * call, so each caller gets its own lazily loaded state; the collection handler is the workspace
   * definition only when it reports isAirIt, otherwise null; unknown definitions go to the
   * superclass.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == IIdAspect.TYPE) return (T) this;
    if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) return (T) this;
    if (pDefinition == IFindContentByIdAspect.TYPE) return (T) this;
    if (pDefinition == IFindNodeByIdAspect.TYPE) return (T) this;
    if (pDefinition == IFindUriByIdAspect.TYPE) return (T) this;
    if (pDefinition == ICopyMoveAspect.TYPE) return (T) this;
    if (pDefinition == IFieldsProviderAspect.TYPE) return (T) this;
    if (pDefinition == IFieldsUpdaterAspect.TYPE) return (T) this;
    // The file-path aspect comes from the stateless node read in the current security mode.
    if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return (T) getStatelessNode(ScSecurity.isEnhancedSecurity()).getFilePathContent();
    if (pDefinition == StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE) return (T) getStatelessNode(ScSecurity.isEnhancedSecurity());
    if (pDefinition == OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE) return (T) this;
    // The stateless node's specifier is wrapped so that saving runs inside a database transaction.
    if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT) return (T) new RolesSpecifier(getStatelessNode(ScSecurity.isEnhancedSecurity()).getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT));
    if (pDefinition == ILifeCycleAspect.TYPE) return (T) new LifeCycle();
    if (pDefinition == IRespAspect.TYPE) return (T) new Responsibilities();
    if (pDefinition == ISrcTaskMgr.TYPE) return (T) fWspDefinition;
    if (pDefinition == ISrcCollectionHandler.TYPE) return fWspDefinition.isAirIt() ? (T) fWspDefinition : null;
    if (pDefinition == ISrcTaskHandler.TYPE) return (T) this;
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) return (T) fWspDefinition.getWspProvider().getExtPoints();
    return super.getAspect(pDefinition);
  }

  public OdbWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Only constructs a node object for the URI through createWspSrcNode; no database lookup is
    // made here.
    return createWspSrcNode(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    // Child URI is the parent URI, a slash and the name, e.g. "/docs" and "a.xml" give
    // "/docs/a.xml".
    String vUri = fUri + "/" + pChildName;
    return createWspSrcNode(vUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // Names are replaced in place by their nodes, which are then appended to the given list.
    List vList = listChildrenNames(new ArrayList<String>(), 0);
    for (int i = 0; i < vList.size(); i++) {
      vList.set(i, findNodeChild((String) vList.get(i)));
    }
    // With no list to append to, the converted list itself is returned.
    if (pListToAppend == null) return vList;
    pListToAppend.addAll(vList);
    return pListToAppend;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return createWspSrcNode(pUri);
  }

  @Override
  public long getContentSize() {
    // Content size prefers the cached content from RenamedContentBuilder; only when it returns
    // null is the stored size of the stateless node used.
    StatelessSrcNode vStateless = getStatelessNode(ScSecurity.isEnhancedSecurity());
    IBlob vContent = RenamedContentBuilder.getCachedContent(this, this, vStateless, true);
    return vContent == null ? vStateless.getContentSize() : vContent.getLength();
  }

  @Override
  public int getContentStatus() {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).getContentStatus();
  }

  @Override
  public long getLastModif() {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    // An item reports its own node modification time, while other node types report the time of
    // their whole subtree.
    if (WspSrcUtil.getWspNodeType(fUri) == IWspSrc.WspNodeType.item) {
      return getStatelessNode(ScSecurity.isEnhancedSecurity()).getLastModifNode();
    } else {
      return getStatelessNode(ScSecurity.isEnhancedSecurity()).getTreeLastModif();
    }
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // Same cache-first rule as getContentSize: cached bytes are streamed when present, otherwise
    // the stateless node opens the stream.
    StatelessSrcNode vStateless = getStatelessNode(ScSecurity.isEnhancedSecurity());
    IBlob vContent = RenamedContentBuilder.getCachedContent(this, this, vStateless, true);
    return vContent == null ? vStateless.newInputStream(pEnsureBuffered) : vContent.getInputStream(false);
  }

  /**
   * Returns the id only for a node of type StatelessSrcNodeId that belongs to this workspace;
   * otherwise null.
   */
  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // Read without enhanced security; checkOwnerWsp turns a persisted node of another workspace
    // into null.
    StatelessSrcNode vStatelessSrcNode = checkOwnerWsp(getStatelessNode(false), pCreateIfNone);
    if (vStatelessSrcNode != null && vStatelessSrcNode instanceof StatelessSrcNodeId) {
      String vSrcId = ((StatelessSrcNodeId) vStatelessSrcNode).getSrcId(false);
      if (vSrcId == null && pCreateIfNone) {
        // Creation runs in an optimistic update. On the first pass fResult is null and the id is
        // generated; if execute runs again with fResult already set, a fresh stateless node is
        // loaded and given the same id value, so a retry keeps the first id instead of minting
        // another.
        vSrcId = new OptimisticUpdateAbstract<String>(fWspDefinition.getDbDriver().getThreadLocalDatabase()) {
          @Override
          protected void execute() throws Exception {
            if (fResult == null) {
              fResult = ((StatelessSrcNodeId) vStatelessSrcNode).getSrcId(true);
            } else {
              StatelessSrcNodeId vNewSt = (StatelessSrcNodeId) getStatelessNode(false);
              vNewSt.setPublicScId(SrcFeatureIds.extractIdValueFromSrcId(fResult));
            }
          }
        }.runThis().getResult();
      }
      return vSrcId;
    }
    return null;
  }

  @Override
  public Appendable appendSrcIdAsSafeFsPath(Appendable pBufToAppend, String pSrcId, boolean pSplitInSubFolders) {
    // Path formatting is handled entirely by ScIdFactoryMgr.
    return ScIdFactoryMgr.appendSrcIdAsSafeFsPath(pBufToAppend, pSrcId, pSplitInSubFolders);
  }

  /**
   * Récupère un ISrcContent à partir d'un srcId.
   * 
   * @see com.velvevo.src.feature.ids.IFindContentByIdAspect#findContentById(String)
   */
  @Override
  public ISrcContent findContentById(String pSrcId) {
    return findNodeById(pSrcId);
  }

  /**
   * Récupère un ISrcNode à partir d'un srcId
   * 
   * @see com.velvevo.src.feature.ids.IFindNodeByIdAspect#findNodeById(String)
   */
  @Override
  public ISrcNode findNodeById(String pSrcId) {
    String vUri = findUriById(pSrcId);
    // A srcId with no resolvable URI gives null rather than a node.
    return vUri == null ? null : createWspSrcNode(vUri);
  }

  /**
   * Récupère l'uri du wsp d'un srcId.
   * 
   * @see com.velvevo.src.feature.ids.IFindUriByIdAspect#findUriById(String)
   */
  @Override
  public String findUriById(String pSrcId) {
    // Resolution order: unknown id gives null; a snapshot record gives a snapshot URI; an
    // annotation gives an annotation URI only when its task belongs to this workspace; any other
    // node gives its own URI when its workspace root is this one, an external-item URI when it
    // belongs elsewhere and this workspace accepts external items, else null.
    StatelessSrcNode vSrcNode = getStatelessNodeFromScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    // getStatelessNodeFromScId returns a node without master value for an unknown id, so this test
    // stands for "not found".
    if (vSrcNode.getMasterValue() == null) return null;
    if (vSrcNode.getMasterValue().getExtension(WspOdbTypes.SNAPSHOT) != null) return OdbVersionSrcNode.buildSpecialSrcUriSnapshot(vSrcNode.getMasterValue());

    if (vSrcNode instanceof StatelessSrcAnnot) {
      if (fWspDefinition.getRootRidMaster().equals(((StatelessSrcAnnot) vSrcNode).getValueTask().getWspOwner().getLinkedId())) {
        return OdbWspSrcAnnot.buildSpecialSrcUriAnnot(vSrcNode.getMasterValue());
      }
      return null;
    }

    StatelessSrcNode vWspNode = vSrcNode.getWspRoot();
    ORID vWspRid = vWspNode.getRidMaster(); // On récupère le wspOwner de l'objet cible
    if (vWspRid == null) return null;
    if (vWspRid.equals(fWspDefinition.getRootRidMaster())) { // Si on est dans le wsp courant, on génère l'uri de l'objet source
      return vSrcNode.getSrcUri();
    } else {
      if (fWspDefinition.isExtIt()) {
        return OdbExternalSrcNode.buildSpecialSrcUriExtNode(vSrcNode.getMasterValue());
      }
      return null;
    }
  }

  /**
   * Opens a transaction that stays open after return; endUpdateFields commits it and
   * cancelUpdateFields rolls it back, so both calls must follow on the same thread, whose
   * thread-local database holds it. Only a failure here rolls back at once.
   */
  @Override
  public void startUpdateFields() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    try {
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          // The pending session is registered in the workspace definition and keyed by this node,
          // which endPendingSession later uses to find it.
          fWspDefinition.startPendingSession(OdbWspSrcNodeAbstract.this, getStatelessNode(ScSecurity.isEnhancedSecurity()));
        }
      }.run();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void endUpdateFields() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    new OptimisticUpdateAbstract<Void>(vDb) {
      @Override
      protected void execute() throws Exception {
        // Ending without a started session is only logged; the commit below still runs.
        if (fWspDefinition.endPendingSession(OdbWspSrcNodeAbstract.this) == null) {
          LogMgr.publishException("endUpdateFields() called without session started.");
        }
      }
    }.run();
    vDb.commit();
  }

  @Override
  public boolean cancelUpdateFields() {
    // Cancelling without a session is only logged, the transaction is rolled back anyway and true
    // is always returned.
    if (fWspDefinition.endPendingSession(this) == null) {
      LogMgr.publishException("cancelUpdateFields() called without session started.");
    }
    fWspDefinition.getDbDriver().getThreadLocalDatabase().rollback();
    return true;
  }

  /**
   * Data keys are matched by identity (==), so callers must pass the shared constant strings; any
   * other key is ignored without error.
   */
  @Override
  public void updateField(String pDataKey, final Object pValue) throws Exception {
    // Rebuilds the item-link extension from the item's valid "Ref" attributes, keeping existing
    // links that are still referenced and removing those that are not.
    if (pDataKey == IItemDataKeys.DATAKEY_ITEMOBJECT) {
      final IItem vItem = (IItem) pValue;
      new OptimisticUpdateAbstract<Void>(fWspDefinition.getDbDriver().getThreadLocalDatabase()) {
        @Override
        protected void execute() throws Exception {
          // Nous n'avons besoin de getWritable de linkedContent que si nous voulons l'écrire...
          // ...si items qui restent sont déjà réferencés avec le bon nom et bon état, c'est inutile.
          StatelessSrcNode vStatelessSrcNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          IValueSrcContent<?> vWritableValue = vStatelessSrcNode.getWritableValue(false);
          ValueItemLinks vItemLinks = vWritableValue != null ? vWritableValue.getExtension(WspOdbTypes.ITEM_LINKS) : null;
          // Parallel to the links present before the update: a null slot marks a link no attribute
          // referred to, a String holds the single ref URI found for it, and a String[] holds
          // several distinct ref URIs pointing at the same target.
          Object[] vOldEntriesFound = vItemLinks != null ? new Object[vItemLinks.size()] : null;
          final IDatabase vDb = fDb;
          if (vItem != null && vItem.countAttrs() > 0) {
            Iterator<IItemAttr> vIt = vItem.getAttrs();
            attrLoop: while (vIt.hasNext()) {
              IItemAttr vAttr = vIt.next();
              if ("Ref".equals(vAttr.getAttrType())) {
                // isRefValid must already be computed by the caller; only refs explicitly valid
                // and given as srcIds produce links.
                assert vAttr.isRefValid() != null : "Item attrRef validity must be computed.";
                String vRefUri = vAttr.getRefUri();
                if (vAttr.isRefValid() == Boolean.TRUE && SrcFeatureIds.isSrcId(vRefUri)) {
                  // Valide
                  ORID vTarget = OdbWspSrcNodeAbstract.getOridFromScId(SrcFeatureIds.extractIdValueFromSrcId(vRefUri), vDb, fWspDefinition);
                  // A ref whose id resolves to no record is skipped.
                  if (vTarget == null || !vTarget.isValid()) continue attrLoop;
                  // With no link extension yet, one is created together with the writable value;
                  // vOldEntriesFound stays null, so later matches in this call take the branch
                  // that adds the ref URI to the link's properties.
                  if (vItemLinks == null) {
                    // Create linkedContent if needed
                    if (vWritableValue == null) {
                      vWritableValue = vStatelessSrcNode.getWritableValue(true);
                    }
                    vItemLinks = vWritableValue.getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
                  } else {
                    // recherche si déjà une entrée
                    final int vSize = vItemLinks.size();
                    for (int i = 0; i < vSize; i++) {
                      IValueLink vLnk = vItemLinks.get(i);
                      if (vLnk.getLinkedId().equals(vTarget)) {
                        // Links appended during this call lie beyond vOldEntriesFound, so they are
                        // updated through their properties and never marked for removal.
                        if (vOldEntriesFound != null && i < vOldEntriesFound.length) {
                          // on note ce lnk comme trouvé !
                          if (vOldEntriesFound[i] == null) {
                            vOldEntriesFound[i] = vRefUri;
                            continue attrLoop;
                          } else if (vOldEntriesFound[i].getClass() == String.class) {
                            if (!vOldEntriesFound[i].equals(vRefUri)) { // si c'est le même nom c'est le même presque
                              vOldEntriesFound[i] = new String[] {
                                  (String) vOldEntriesFound[i], vRefUri
                              };
                            }
                            continue attrLoop;
                          } else { // normalement déjà un tableau de noms pour ce lnk
                            String[] vOldRefs = (String[]) vOldEntriesFound[i]; // on le cherche
                            if (ArrayUtils.indexOf(vOldRefs, vRefUri) < 0) { // s'il est pas déjà là on l'ajoute
                              String[] vNewRefs = new String[vOldRefs.length + 1];
                              System.arraycopy(vOldRefs, 0, vNewRefs, 0, vOldRefs.length);
                              vNewRefs[vOldRefs.length] = vRefUri;
                              vOldEntriesFound[i] = vNewRefs;
                            }
                            continue attrLoop;
                          }
                        } else { // Pas de liste d'old links
                          if (!ValueItemLinks.isLocalRefInProps(vRefUri, vLnk)) {
                            ValueItemLinks.addLocalRefInProps(vRefUri, vLnk);
                          }
                          continue attrLoop;
                        }
                      }
                    }
                  }
                  // A new link stores the ref URI as its string properties.
                  ValueLinkProps vNewLink = WspOdbTypes.LINK_ITEMLINK.toValue(vTarget, vItemLinks);
                  vNewLink.setLinkProperties(TypesPrimitives.STRING.toValue(vRefUri, vNewLink));
                  vItemLinks.add(vNewLink);
                }
              }
            }
          }
          if (vOldEntriesFound != null) {
            // Walking backwards keeps the lower indices valid while links are removed. Example:
            // old links [A, B], attributes giving A as "x", A as "y" and a new C: slot 0 holds
            // {"x","y"}, slot 1 is null, so B is removed, A gets both refs and C at index 2 stays
            // as added.
            for (int i = vOldEntriesFound.length - 1; i >= 0; i--) {
              Object vNewLocalRef = vOldEntriesFound[i];
              if (vNewLocalRef == null) {
                vItemLinks.remove(i);
              } else {
                ValueItemLinks.replaceLocalRefsInPropsIfNeeded(vNewLocalRef, vItemLinks.get(i));
              }
            }
          }
          // An empty result deletes the extension and saves only when one is stored, so nothing is
          // written when there was nothing to remove.
          if (vItemLinks == null || vItemLinks.isEmpty()) {
            if (vWritableValue != null && vWritableValue.getExtension(WspOdbTypes.ITEM_LINKS) != null) {
              vWritableValue.deleteExtension(WspOdbTypes.ITEM_LINKS);
              vStatelessSrcNode.saveExtensions(false);
            }
          } else {
            vStatelessSrcNode.saveExtensions(false);
          }
        }
      }.run();
    } else if (pDataKey == SrcFeatureFields.DATAKEY_METACOMMENT || pDataKey == SrcFeatureFields.DATAKEY_METAFLAG) {
      new OptimisticUpdateAbstract<Void>(fWspDefinition.getDbDriver().getThreadLocalDatabase()) {
        @Override
        protected void execute() throws Exception {
          StatelessSrcNode vStatelessSrcNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          // The writable value and the history-meta extension are created when missing.
          ValueHistoMeta vMeta = vStatelessSrcNode.getWritableValue(true).getOrCreateExtension(WspOdbTypes.HISTO_META);
          if (pDataKey == SrcFeatureFields.DATAKEY_METACOMMENT) {
            vMeta.setComment(pValue != null ? pValue.toString() : null);
          } else {
            // The flag is stored as a byte, so ints outside -128..127 wrap, e.g. 300 becomes 44.
            vMeta.setFlag((byte) ObjectConverter.getInt(pValue));
          }
          vStatelessSrcNode.saveExtensions(false);
        }
      }.run();
    } else if (pDataKey == SrcFeatureFields.DATAKEY_LASTMODIF) {
      // Refreshes the stored user and modification time; the updater, whose result is the
      // stateless node, is passed to the content-changed dispatch once the update has run.
      OptimisticUpdateAbstract<StatelessSrcNode> vUpdt = new OptimisticUpdateAbstract<StatelessSrcNode>(fWspDefinition.getDbDriver().getThreadLocalDatabase()) {
        @Override
        protected void execute() throws Exception {
          fResult = getStatelessNode(ScSecurity.isEnhancedSecurity());
          fResult.forceUpdateUserAndLastModif();
          fResult.saveExtensions(false);
        }
      }.runThis();
      fWspDefinition.dispatchSrcContentChanged(this, vUpdt, false);
    }
  }

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    // Ceci existe pour faire un accès unique au noeud à la recherche ne données
    StatelessSrcNode vStatelessNode = null;
    // Each unfilled key is handed to fillField together with the stateless node from the previous
    // key, so the node is loaded at most once per collection.
    pFieldsToCollect.startIterate();
    for (String vKeyData = pFieldsToCollect.nextUnfilledDataKey(); vKeyData != null; vKeyData = pFieldsToCollect.nextUnfilledDataKey()) {
      vStatelessNode = fillField(pFieldsToCollect, vKeyData, vStatelessNode);
    }

  }

  /**
   * Returns the stateless node, loading it only when a handled key needs it, so fillFields can
   * reuse it. Keys held by the stateless node are delegated first; unhandled keys leave the
   * collector unchanged.
   */
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if (fWspDefinition.isFieldInStateless(pDataKey)) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      }
      pStatelessNode.fillField(pFieldsToCollect, pDataKey);
    } else if (pDataKey == SrcFeatureFields.DATAKEY_METACOMMENT) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      }
      // A node without a writable value or without history meta leaves the field unset rather than
      // setting null.
      IValueSrcContent<?> vSrc = pStatelessNode.getWritableValue(false);
      if (vSrc != null) {
        ValueHistoMeta vMeta = vSrc.getExtension(WspOdbTypes.HISTO_META);
        if (vMeta != null) pFieldsToCollect.setData(pDataKey, vMeta.getComment());
      }
    } else if (pDataKey == SrcFeatureFields.DATAKEY_METAFLAG) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      }
      IValueSrcContent<?> vSrc = pStatelessNode.getWritableValue(false);
      if (vSrc != null) {
        ValueHistoMeta vMeta = vSrc.getExtension(WspOdbTypes.HISTO_META);
        if (vMeta != null) pFieldsToCollect.setData(pDataKey, (int) vMeta.getFlag());
      }
    } else if (pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      }
      if (pStatelessNode != null && pStatelessNode instanceof StatelessSrcNodePrx) {
        final String vBaseScId = ((StatelessSrcNodePrx) pStatelessNode).getPublicScId(false);
        if (vBaseScId != null) {
          final IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
          final IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) vDb.getManager("ScIdIndex");
          final ORID vBaseRid = vIdx.get(vBaseScId);
          if (vBaseRid != null) {
            IValueSrcContent<?> vBaseValue = (IValueSrcContent<?>) vDb.loadValue(vBaseRid);
            StatelessSrcNode vBaseSrc = StatelessFactory.createSrcNodeFromValue(vBaseValue, fWspDefinition.getWspProvider());
            pFieldsToCollect.setData(pDataKey, WspUri.buildFullUri(vBaseSrc.getWspRoot().getContentName(), vBaseSrc.getSrcUri(), null));
          } else {
            pFieldsToCollect.setData(pDataKey, null);
          }
        }
      } else {
        pFieldsToCollect.setData(pDataKey, null);
      }
    } else if (pDataKey == SrcFeatureResponsibility.DATAKEY_INVOLVED_USERS) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      }
      // The involved users come from the stateless node's responsibility aspect, unwrapped, and
      // are left unset when it has none.
      IRespAspect vResps = pStatelessNode.getAspect(IRespAspect.TYPE);
      if (vResps != null) {
        pFieldsToCollect.setData(pDataKey, vResps.getInvolvedUsers());
      }
    }
    return pStatelessNode;
  }

  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    // Roles are computed on the stateless node by SrcFeatureRoles.
    SrcFeatureRoles.overrideRoles(getStatelessNode(ScSecurity.isEnhancedSecurity()), pSetToUpdate);
  }

  @Override
  public RolesSet getInheritedRoles() {
    return SrcFeatureRoles.getInheritedRoles(getStatelessNode(ScSecurity.isEnhancedSecurity()));
  }

  @Override
  public int countTasks(Object... pOptions) {
    StatelessSrcNode vStateless = getStatelessNode(ScSecurity.isEnhancedSecurity());
    // Nodes without an id carry no tasks, so the count is 0 and scanTasks returns null.
    if (!(vStateless instanceof StatelessSrcNodeId)) return 0;
    return ((StatelessSrcNodeId) vStateless).countTasks(pOptions);
  }

  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) {
    StatelessSrcNode vStateless = getStatelessNode(ScSecurity.isEnhancedSecurity());
    if (!(vStateless instanceof StatelessSrcNodeId)) return null;
    final Iterator<ISrcTask> vIt = ((StatelessSrcNodeId) vStateless).scanTasks(pOptions);
    if (vIt == null) return null;
    // Each scanned task is expected to be a StatelessSrcAnnot and is exposed as an OdbWspSrcAnnot
    // of this workspace.
    return new IteratorWrapperBase<ISrcTask>(vIt) {
      @Override
      public ISrcTask next() {
        return new OdbWspSrcAnnot(fWspDefinition, (StatelessSrcAnnot) fSub.next());
      }
    };
  }

  /**
   * @see RenamedContentBuilder.ICachableContent#getCacheContent()
   */
  @Override
  public Reference<IBlob> getCacheContent() {
    return fCacheContent;
  }

  /**
   * @see RenamedContentBuilder.ICachableContent#setCacheContent(Reference)
   */
  @Override
  public void setCacheContent(Reference<IBlob> pCacheContent) {
    fCacheContent = pCacheContent;
  }

  /**
   * @see RenamedContentBuilder.ICachableContent#getCacheLastTimestamp()
   */
  @Override
  public long getCacheLastTimestamp() {
    return fCacheLastTimestamp;
  }

  /**
   * @see RenamedContentBuilder.ICachableContent#setCacheLastTimestamp(long)
   */
  @Override
  public void setCacheLastTimestamp(long pCacheLastTimestamp) {
    fCacheLastTimestamp = pCacheLastTimestamp;
  }

  /**
   * Prefixes are only tested when the URI starts with "/~"; a URI with another "/~" prefix,
   * including "/~transient" without trailing slash, becomes a plain OdbWspSrcNode. Example:
   * "/~air/x" gives an OdbAirSrcNode, "/docs/a" an OdbWspSrcNode.
   */
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    if (pUri.startsWith("/~")) {
      if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_AIRITEM)) {
        return new OdbAirSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_EXTITEM)) {
        return new OdbExternalSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_TRASHNODES)) {
        return new OdbTrashedSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_HISTORYITEM)) {
        return new OdbHistorySrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith("/~versions/")) {
        return new OdbVersionSrcNode(fWspDefinition, pUri);
      } else if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_ANNOT)) {
        return new OdbWspSrcAnnot(fWspDefinition, pUri);
      } else if (pUri.startsWith(OdbWspSrcNodeAbstract.PREFIXURI_TRANSIENT)) {
        return new OdbTransientSrcNode(fWspDefinition, pUri);
      }
    }
    return new OdbWspSrcNode(fWspDefinition, pUri);
  }

  /**
   * Subclasses resolve their stored node here; the flag selects the security mode, which most
   * callers take from ScSecurity while getSrcId passes false.
   */
  public abstract StatelessSrcNode getStatelessNode(boolean pEnhancedSecurity);

  /**
   * Null or not yet persisted nodes are returned unchanged; a persisted node whose workspace root
   * record differs from this workspace's record gives null.
   */
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) {
    if (pStatelessNode != null && !pStatelessNode.isNew()) {
      if (!fWspDefinition.getWspRid().equals(pStatelessNode.getWspRoot().getRidWritable())) {
        return null;
      }
      return pStatelessNode;
    }
    return pStatelessNode;
  }

  /**
   * Stands for "not found": a node without master value, which findUriById checks for.
   */
  protected StatelessSrcNode newStatelessNodeNull() {
    return new StatelessSrcNode(null, fWspDefinition);
  }

  /**
   * An unknown id or a missing record yields the empty node from newStatelessNodeNull, never null.
   */
  protected StatelessSrcNode getStatelessNodeFromScId(String pScId) {
    final IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    ORID vOrid = getOridFromScId(pScId, vDb, fWspDefinition);
    if (vOrid != null) {
      IValueSrcContent<?> vSrc = (IValueSrcContent<?>) vDb.loadValue(vOrid);
      if (vSrc != null) return getStatelessNodeFromMaster(vSrc);
    }
    return newStatelessNodeNull();
  }

  public StatelessSrcNode getStatelessNodeFromMaster(IValueSrcContent<?> pSrcValue) {
    StatelessSrcNode vSrcNode = fWspDefinition.createStatelessSrcContentFromMaster(pSrcValue);
    // The parent link is derived from the child so the node can navigate up to its workspace root.
    vSrcNode.setNodeLnkParent(StatelessFactory.createParentFromChild(vSrcNode, fWspDefinition));
    return vSrcNode;
  }

  /**
   * Proxies registered on this workspace root take precedence, so an id proxied here resolves to
   * the proxy record; otherwise the global ScIdIndex is asked, which gives null when the id is
   * unknown.
   */
  public static ORID getOridFromScId(String pScId, final IDatabase pDb, OdbWspDefinition pWspDef) {
    IRecordStruct<IValueSrcContent<?>> vWspRoot = (IRecordStruct<IValueSrcContent<?>>) pDb.load(pWspDef.getRootRidMaster());
    ValueRevLinksMUNamed vProxies = vWspRoot.getRevLinks(WspOdbTypes.REVLINKS_PROXY_WSP);
    if (vProxies != null) {
      ORID vPrx = vProxies.getPojo().get(pScId);
      if (vPrx != null) return vPrx;
    }

    final IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) pDb.getManager("ScIdIndex");
    return vIdx.get(pScId);
  }

  /**
   * Writes the record id as cluster and position joined by an underscore, e.g. record #12:345
   * appends "12_345".
   */
  protected static void appendRidToUri(StringBuilder pSb, ORID pRid) {
    pSb.append(pRid.getClusterId());
    pSb.append('_');
    pSb.append(pRid.getClusterPosition());
  }

  //------------------------------------------------------------------------------------------------------------
  // Implémentation des aspects...
  //------------------------------------------------------------------------------------------------------------
  protected static class RolesSpec {
    protected String fUser;
    protected boolean fDeny;
    protected Collection<String> fRoles;

    public RolesSpec(String pUser, boolean pDeny, Collection<String> pRoles) {
      fUser = pUser;
      fDeny = pDeny;
      fRoles = pRoles;
    }
  }

  /**
   * Setters write to the sub-specifier at once and also record each call. saveRolesSpecif drops
   * the sub-specifier after saving. A later read or write reloads it from the node; a rerun of
   * execute, or a later save without it, reloads it and replays the recorded calls before saving.
   */
  protected class RolesSpecifier implements IRolesSpecifier {
    protected IRolesSpecifier fSubRolesSpecifier;
    /**
     * Grows in call order and is never cleared, so each replay applies all setter calls made on
     * this wrapper, oldest first.
     */
    protected List<RolesSpec> fRolesToSet;

    public RolesSpecifier(IRolesSpecifier pSubRolesSpecifier) {
      fSubRolesSpecifier = pSubRolesSpecifier;
    }

    @Override
    public Collection<String> getAllowedRoles(String pUser) {
      if (fSubRolesSpecifier == null) loadSub();
      return fSubRolesSpecifier.getAllowedRoles(pUser);
    }

    @Override
    public Collection<String> getDeclaredUsers() {
      if (fSubRolesSpecifier == null) loadSub();
      return fSubRolesSpecifier.getDeclaredUsers();
    }

    @Override
    public Collection<String> getDeniedRoles(String pUser) {
      if (fSubRolesSpecifier == null) loadSub();
      return fSubRolesSpecifier.getDeniedRoles(pUser);
    }

    /**
     * Runs in its own transaction; replay happens only when the sub-specifier has been dropped,
     * then the sub-specifier saves and is dropped again. A failure rolls back and is rethrown
     * wrapped, so commit runs only after success.
     */
    @Override
    public void saveRolesSpecif() {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            if (fSubRolesSpecifier == null) {
              loadSub();
              if (fRolesToSet != null) {
                for (RolesSpec vRoleSpec : fRolesToSet) {
                  if (vRoleSpec.fDeny) {
                    fSubRolesSpecifier.setDeniedRoles(vRoleSpec.fUser, vRoleSpec.fRoles);
                  } else {
                    fSubRolesSpecifier.setAllowedRoles(vRoleSpec.fUser, vRoleSpec.fRoles);
                  }
                }
              }
            }
            fSubRolesSpecifier.saveRolesSpecif();
            fSubRolesSpecifier = null;
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
    }

    @Override
    public void setAllowedRoles(String pUser, Collection<String> pRoles) {
      // The change is applied to the live sub-specifier and also recorded so it survives a reload
      // before saving.
      if (fSubRolesSpecifier == null) loadSub();
      fSubRolesSpecifier.setAllowedRoles(pUser, pRoles);
      if (fRolesToSet == null) {
        fRolesToSet = new ArrayList<RolesSpec>();
      }
      fRolesToSet.add(new RolesSpec(pUser, false, pRoles));
    }

    @Override
    public void setDeniedRoles(String pUser, Collection<String> pRoles) {
      if (fSubRolesSpecifier == null) loadSub();
      fSubRolesSpecifier.setDeniedRoles(pUser, pRoles);
      if (fRolesToSet == null) {
        fRolesToSet = new ArrayList<RolesSpec>();
      }
      fRolesToSet.add(new RolesSpec(pUser, true, pRoles));
    }

    protected void loadSub() {
      fSubRolesSpecifier = getStatelessNode(ScSecurity.isEnhancedSecurity()).getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    }
  }

  /**
   * Reads load the stateless node's life-cycle aspect once and reuse it; updateLc drops it so the
   * next read sees the stored state.
   */
  protected class LifeCycle implements ILifeCycleAspect {
    protected ILifeCycleAspect fSubLifeCycle;

    @Override
    public String getLcState() {
      if (fSubLifeCycle == null) loadSub();
      return fSubLifeCycle.getLcState();
    }

    @Override
    public long getLcDate() {
      if (fSubLifeCycle == null) loadSub();
      return fSubLifeCycle.getLcDate();
    }

    @Override
    public String getLcBy() {
      if (fSubLifeCycle == null) loadSub();
      return fSubLifeCycle.getLcBy();
    }

    @Override
    public void updateLc(final String pNewState, final long pDate, final String pBy, final Object... pOptions) {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            if (fSubLifeCycle == null) loadSub();
            fSubLifeCycle.updateLc(pNewState, pDate, pBy, pOptions);
            fSubLifeCycle = null;
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      fWspDefinition.dispatchSrcMetaChanged(OdbWspSrcNodeAbstract.this, URIEVENTTYPE_LC);
    }

    protected void loadSub() {
      fSubLifeCycle = getStatelessNode(ScSecurity.isEnhancedSecurity()).getAspect(ILifeCycleAspect.TYPE);
    }
  }

  /**
   * Wraps one involved user so responsibility writes run in a transaction. Built from an account,
   * the underlying user is looked up by that account on first use; built from a sub-user, the
   * account is copied from it.
   */
  protected class InvolvedUser implements IInvolvedUser {
    protected String fAccount;
    protected IInvolvedUser fSub;

    public InvolvedUser(String pAccount) {
      fAccount = pAccount;
    }

    public InvolvedUser(IInvolvedUser pSub) {
      fAccount = pSub.getInvolvedAccount();
      fSub = pSub;
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // No adaptation is offered; always null.
      return null;
    }

    @Override
    public void writeJson(IJsonSerializer pJson) throws Exception {
      if (fSub == null) loadSub();
      fSub.writeJson(pJson);
    }

    @Override
    public String getInvolvedAccount() {
      if (fSub == null) loadSub();
      return fSub.getInvolvedAccount();
    }

    @Override
    public String[] getUserResponsibilities() {
      if (fSub == null) loadSub();
      return fSub.getUserResponsibilities();
    }

    @Override
    public void setUserResponsibilities(final String... pResponsibilities) {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            if (fSub == null) loadSub();
            fSub.setUserResponsibilities(pResponsibilities);
            fSub = null;
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      fWspDefinition.dispatchSrcMetaChanged(OdbWspSrcNodeAbstract.this, URIEVENTTYPE_RSP);
    }

    /**
     * Looks the account up again through the stateless node's responsibility aspect.
     */
    protected void loadSub() {
      IRespAspect vResp = getStatelessNode(ScSecurity.isEnhancedSecurity()).getAspect(IRespAspect.TYPE);
      fSub = vResp.getInvolvedUser(fAccount);
    }

  }

  /**
   * Reads load the stateless node's responsibility aspect on demand; each returned user is wrapped
   * in InvolvedUser so its writes also go through a transaction.
   */
  protected class Responsibilities implements IRespAspect {
    protected IRespAspect fSubResp;

    @Override
    public Collection<IInvolvedUser> getInvolvedUsers() {
      if (fSubResp == null) loadSub();
      Collection<IInvolvedUser> vResults = fSubResp.getInvolvedUsers();
      // A null or empty result is returned as is, without building a new list.
      if (vResults == null || vResults.isEmpty()) return vResults;
      ArrayList<IInvolvedUser> vResList = new ArrayList<IInvolvedUser>(vResults.size());
      for (IInvolvedUser vIInvolvedUser : vResults) {
        vResList.add(new InvolvedUser(vIInvolvedUser));
      }
      return vResList;
    }

    @Override
    public IInvolvedUser getInvolvedUser(String pAccount) {
      if (fSubResp == null) loadSub();
      IInvolvedUser vSub = fSubResp.getInvolvedUser(pAccount);
      if (vSub == null) return null;
      return new InvolvedUser(vSub);
    }

    @Override
    public void updateInvolvedUser(final IUser pUser, final String[] pRespToAdd, final String[] pRespToRemove) {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            if (fSubResp == null) loadSub();
            fSubResp.updateInvolvedUser(pUser, pRespToAdd, pRespToRemove);
            fSubResp = null;
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      fWspDefinition.dispatchSrcMetaChanged(OdbWspSrcNodeAbstract.this, URIEVENTTYPE_RSP);
    }

    @Override
    public void removeInvolvedUser(final String pAccountUser) {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      try {
        vDb.begin();
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            if (fSubResp == null) loadSub();
            fSubResp.removeInvolvedUser(pAccountUser);
            fSubResp = null;
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      fWspDefinition.dispatchSrcMetaChanged(OdbWspSrcNodeAbstract.this, URIEVENTTYPE_RSP);
    }

    protected void loadSub() {
      // Reloaded from the stateless node under the current security mode after every write.
      fSubResp = getStatelessNode(ScSecurity.isEnhancedSecurity()).getAspect(IRespAspect.TYPE);
    }
  }

}
