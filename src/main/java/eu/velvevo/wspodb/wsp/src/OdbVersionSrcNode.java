/*
 * Exposes a stored snapshot of a workspace item, or a resource inside it, as a read-only version
 * node addressed by a URI of the form /~versions/<cluster>_<position>/<name>[/<subpath>]. The
 * snapshot node and the live node it was taken from are resolved lazily by getStatelessDatas. They
 * are kept in the thread-local database's retained objects, keyed by this node, unless the eager
 * constructor stores them first. Version metadata comes from the VERSION or SNAPSHOT extension of
 * the snapshot record, while roles and the live URI come from the live node. Content goes through
 * getCachedContent, which rewrites local references with VersionPlan and holds the result behind a
 * weak reference.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.versions.IVersionNodeAspect;
import com.velvevo.src.feature.versions.SrcFeatureVersions;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class OdbVersionSrcNode extends OdbReadOnlySrcNode implements IVersionNodeAspect {

  /**
   * Last computed content; the weak reference lets the garbage collector drop the blob, after
   * which it is rebuilt on the next read.
   */
  protected Reference<IBlob> fCacheContent = null;
  /**
   * Cache state: -1 means nothing valid, -2 means a computation is running on this node, and any
   * other value is the lastModif of the record the cached blob was built from.
   */
  protected long fCacheLastTimestamp = -1;

  /**
   * Pair of stateless nodes for this version. It lives in the database's retained objects rather
   * than in a field, so each thread-local database resolves it once.
   */
  protected class StatelessDatas {
    protected StatelessSrcNode fSnapshotNode;
    protected StatelessSrcNode fLiveNode;

    public StatelessDatas() {
    }

    public StatelessDatas(StatelessSrcNode pSnapshotNode, StatelessSrcNode pLiveNode) {
      fSnapshotNode = pSnapshotNode;
      fLiveNode = pLiveNode;
    }

    /**
     * Resolves the live node on first use from the liveScId stored in the snapshot node's SNAPSHOT
     * extension, then reuses it.
     */
    public StatelessSrcNode getLiveNode() throws Exception {
      if (fLiveNode == null) {
        String vLiveScId = fSnapshotNode.getMasterValue().<ValueSnapshot> getExtension(WspOdbTypes.SNAPSHOT).getLiveScId();
        fLiveNode = getStatelessNodeFromScId(vLiveScId);
      }
      return fLiveNode;
    }
  }

  /**
   * Renaming plan used while building content. It maps each local reference found in the
   * snapshot's item links to the source id of the linked record.
   */
  public class VersionPlan extends HRenamingPlan {
    protected ValueItemLinks fLinks;

    public VersionPlan(ValueItemLinks pLinks) {
      fLinks = pLinks;
    }

    @Override
    public String getNewRefUri(String pOldRefUri) {
      // Only the first matching link, searched from index 0, is used; a reference with no link, or
      // whose link has no record, is returned unchanged.
      int vIdx = fLinks.indexOfLocalRef(pOldRefUri, 0);
      if (vIdx >= 0) {
        IRecordStruct<IValueSrcContent<?>> vRec = fLinks.get(vIdx).getLinked();
        if (vRec != null) {
          return SrcFeatureIds.buildSrcIdFromIdValue(vRec.getValue().getExtension(WspOdbTypes.SCID).getPojo());
        }
      }
      return pOldRefUri;
    }

    @Override
    public boolean isInPlan(String pRefUri) {
      return fLinks.indexOfLocalRef(pRefUri, 0) >= 0;
    }
  }

  /**
   * Construction mode lazy sur jeton: on ne passe qu'un token uri et c'est la première intéraction qui va charger l'objet en base
   */
  public OdbVersionSrcNode(OdbWspDefinition pWspDef, String pUri) {
    // No database access here; the stateless data is loaded by getStatelessDatas on the first call
    // that needs it.
    super(pWspDef, pUri);
  }

  /**
   * Construction "eagle", si les deux objets nécessaires ont été obtenus
   */
  public OdbVersionSrcNode(OdbWspDefinition pWspDef, String pUri, StatelessSrcNode pSnapshotNode, StatelessSrcNode pLiveNode) {
    super(pWspDef, pUri);
    // Pre-seeds the retained objects so that getStatelessDatas finds the pair and skips parsing
    // the URI and loading the record.
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, new StatelessDatas(pSnapshotNode, pLiveNode));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // A version exposes itself as its version aspect and has no lifecycle aspect; every other
    // aspect comes from the read-only parent.
    if (pDefinition == IVersionNodeAspect.TYPE) {
      return (T)this;
    } else if (pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    } else {
      return super.getAspect(pDefinition);
    }
  }

  @Override
  public long getContentSize() {
    // Falls back to the parent's size when no content can be cached, for example when the content
    // status is not 1 or a cache build is already running.
    IBlob vContent = getCachedContent();
    return vContent == null ? super.getContentSize() : vContent.getLength();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    IBlob vContent = getCachedContent();
    return vContent == null ? super.newInputStream(pEnsureBuffered) : vContent.getInputStream(false);
  }

  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    try {
      // Roles are taken from the live item, so a version follows the rights of the item it was
      // taken from. Checked exceptions are wrapped in TunneledException because the interface
      // method declares none.
      SrcFeatureRoles.overrideRoles(getLiveNode(), pSetToUpdate);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public RolesSet getInheritedRoles() {
    try {
      return SrcFeatureRoles.getInheritedRoles(getLiveNode());
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String getLiveUri() {
    try {
      return getLiveNode().getSrcUri();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String getVersionLabel() {
    try {
      return getVersionLabel(getStatelessNode());
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Uses a VERSION extension first, giving "v" plus its label; otherwise it uses the SNAPSHOT
   * revision, so revision 5 gives "r5". It returns null when the record has neither extension.
   */
  protected String getVersionLabel(StatelessSrcNode pStatelessNode) {
    ValueVersion vVers = pStatelessNode.getMasterValue().getExtension(WspOdbTypes.VERSION);
    if (vVers != null) {
      return "v" + vVers.getLabel();
    }
    ValueSnapshot vSnp = pStatelessNode.getMasterValue().getExtension(WspOdbTypes.SNAPSHOT);
    if (vSnp != null) {
      return "r" + vSnp.getRevision();
    }
    return null;
  }

  @Override
  public String getVersionBy() {
    try {
      ValueVersion vVers = getStatelessNode().getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers == null) {
        return null;
      }
      return vVers.getVersBy();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public long getVersionDate() {
    try {
      ValueVersion vVers = getStatelessNode().getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers == null) {
        return -1;
      }
      return vVers.getVersDate();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String getVersionComment() {
    try {
      ValueVersion vVers = getStatelessNode().getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers == null) {
        return null;
      }
      return vVers.getComment();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if (pDataKey == SrcFeatureHistory.DATAKEY_LIVEURI) {
      pFieldsToCollect.setData(pDataKey, getLiveNode().getSrcUri());
    } else if (pDataKey == SrcFeatureVersions.DATAKEY_VERSLABEL) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode();
      }
      String vLabel = getVersionLabel(pStatelessNode);
      // The key is left unset when the record has no version or snapshot extension, rather than
      // being set to null.
      if (vLabel != null) {
        pFieldsToCollect.setData(pDataKey, vLabel);
      }
    } else if (pDataKey == SrcFeatureVersions.DATAKEY_VERSCOMMENT) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode();
      }
      ValueVersion vVers = pStatelessNode.getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers != null) {
        pFieldsToCollect.setData(pDataKey, vVers.getComment());
      }
    } else if (pDataKey == SrcFeatureVersions.DATAKEY_VERSDATE) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode();
      }
      ValueVersion vVers = pStatelessNode.getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers != null) {
        pFieldsToCollect.setData(pDataKey, vVers.getVersDate());
      }
    } else if (pDataKey == SrcFeatureVersions.DATAKEY_VERSBY) {
      if (pStatelessNode == null) {
        pStatelessNode = getStatelessNode();
      }
      ValueVersion vVers = pStatelessNode.getMasterValue().getExtension(WspOdbTypes.VERSION);
      if (vVers != null) {
        pFieldsToCollect.setData(pDataKey, vVers.getVersBy());
      }
    } else if (pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) {
      // Built from this workspace's code and the version URI itself, not from the live URI.
      pFieldsToCollect.setData(pDataKey, WspUri.buildFullUri(fWspDefinition.getWspCode(), fUri, null));
    } else {
      super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
    }
    return pStatelessNode;
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    return getStatelessDatas().fSnapshotNode;
  }

  protected StatelessSrcNode getStatelessNode() {
    return getStatelessNode(false);
  }

  /**
   * @return l'uri d'un snapshot : /~versions/(c_rid du snapshot)/(nom du snapshot), lue par getStatelessDatas.
   */
  public static String buildSpecialSrcUriSnapshot(IValueSrcContent<?> pSnapshot) {
    StringBuilder vSb = new StringBuilder(64);
    vSb.append("/~versions/");
    appendRidToUri(vSb, pSnapshot.getOwnerRecord().getIdentity());
    vSb.append('/');
    vSb.append(pSnapshot.getContentName());
    return vSb.toString();
  }

  protected StatelessSrcNode getLiveNode() throws Exception {
    return getStatelessDatas().getLiveNode();
  }

  /**
   * On a miss it parses the URI. For /~versions/12_34/doc/img/a.png it loads record 12:34 and
   * builds a stateless node from it. It then resolves "img/a.png" under that node and stores the
   * result with no live node.
   */
  protected StatelessDatas getStatelessDatas() {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    StatelessDatas vResult = (StatelessDatas)vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }
    ORID vSnapshotRid = extractSnapshotRidFromVersionUri(fUri);
    IValueSrcContent<?> vSnapshotValueSrc = (IValueSrcContent<?>)vDb.loadValue(vSnapshotRid);
    StatelessSrcNode vStartPoint = fWspDefinition.createStatelessSrcContentFromValue(vSnapshotValueSrc);
    String vSubPath = extractPathResFromHistoUri(fUri);
    if (vSubPath != null) {
      // When the path matches nothing, the snapshot node stored in the pair can be null.
      StatelessSrcNode vNodeOrCol = (StatelessSrcNode)SrcFeaturePaths.findNodeByPath(vStartPoint, vSubPath, false); // Si aucune ressource n'est trouvée on n'a pas besoin de le savoir
      vResult = new StatelessDatas(vNodeOrCol, null);
    } else {
      vResult = new StatelessDatas(vStartPoint, null);
    }
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  protected ORID extractSnapshotRidFromVersionUri(String pSpecialSrcUri) {
    // For "/~versions/12_34/doc" the first slash after index 0 is at 10, so the id starts at 11,
    // the underscore is at 13 and the next slash is at 16, which gives ORecordId(12, 34). The URI
    // must have a slash after the id.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep + 1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), Long.parseLong(pSpecialSrcUri.substring(vSep + 1, vEnd)));
  }

  /**
   * Sous-chemin situé après le troisième segment de l'uri, ou null.
   */
  protected String extractPathResFromHistoUri(String pSpecialSrcUri) {
    // For "/~versions/12_34/doc/img/a.png" the start skips to 11, then to 17 past the id, then to
    // 21 past the name, which gives "img/a.png". For "/~versions/12_34/doc" the last search finds
    // no slash, so the result is null.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    if (vStart <= 0) {
      return null;
    }
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    return vStart > 0 ? pSpecialSrcUri.substring(vStart) : null;
  }

  /**
   * Gestion d'un cache de content
   */
  protected synchronized IBlob getCachedContent() {
    // Building the content can read this node's stream again on the same thread. The monitor is
    // reentrant, so that inner call returns null and its caller falls back to the parent's raw
    // content instead of recursing.
    if (fCacheLastTimestamp == -2) {
      return null; // calcul en cours (appel réentrant)
    }

    IBlob vCacheContent = fCacheContent == null ? null : fCacheContent.get();
    IValueSrcContent<?> vSrcContent = getStatelessNode().getMasterValue();
    // Only records whose content status is 1 are cached; any other status clears the cache and
    // uses the parent's behaviour.
    if (vSrcContent == null || vSrcContent.getContentStatus() != 1) {
      fCacheContent = null;
      return null;
    }
    long vTimestamp = vSrcContent.getLastModif();

    // The cache is reused only while the blob is still reachable and the record's lastModif has
    // not changed since it was built.
    if (vCacheContent != null && fCacheLastTimestamp >= 0 && (vTimestamp == fCacheLastTimestamp)) {
      // On a trouvé le cache
    } else {
      // on calcule tout
      ValueItemLinks vLinks = vSrcContent.getExtension(WspOdbTypes.ITEM_LINKS);
      try {
        fCacheLastTimestamp = -2;
        // With no links there is nothing to rename, so the stored content is used as it is.
        if (vLinks == null || vLinks.size() <= 0) {
          vCacheContent = vSrcContent.getContent();
          fCacheContent = new WeakReference<IBlob>(vCacheContent);
        } else {
          IHRenamingPlan vPlan = new VersionPlan(vLinks);
          // The renaming is applied through the owning workspace, obtained from the repository by
          // this definition's workspace code.
          IHWorkspace vWsp = fWspDefinition.getWspProvider().getRepository().getWsp(fWspDefinition.getWspCode(), true);
          IByteStream vByteStream = vWsp.applyRenamingPlanOnStream(vPlan, this);
          if (vByteStream == null) {
            fCacheContent = null;
          } else {
            vCacheContent = vByteStream.transformAsBlob();
            fCacheContent = new WeakReference<IBlob>(vCacheContent);
          }
        }
        // The timestamp is recorded even when the stream is null; the next call still rebuilds
        // because no blob is reachable.
        fCacheLastTimestamp = vTimestamp;
      } catch (Exception e) {
        // Resets from -2 so that later calls try again instead of returning null forever.
        fCacheLastTimestamp = -1;
        // Pb lors du calcul du contenu
        throw TunneledException.wrap(e);
      }
    }
    return vCacheContent;
  }

}
