/*
 * Resolves and builds "/~air/" source URIs, which name a node by an sc:id segment and a name,
 * optionally followed by an inner path. The static helpers split such a URI and build one by
 * walking up parents while they are proxies. getStatelessNode tries the pending session first,
 * then a per-thread cache of retained objects keyed by this node, then sc:id and path resolution,
 * and caches the result. checkOwnerWsp either rejects a node owned by another workspace or, when
 * asked and enabled, replaces it with a proxy in this workspace.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.prx.NetProxyEngine;

/** Implémentation pour les SrcContent de la forme : <p>
 * <ul>
 * <li> "/~air/<public_scid_of_parent>/<src_name>" : s'il n'y a pas de proxy parmi les parents
 * <li> "/~air/<public_scid_of_network_root>/<src_uri_from_network_root>" : s'il y a un proxy parmi les parents
 * </ul>
 */
public class OdbAirSrcNode extends OdbWspSrcNode {
  
  public static String extractPathResFromAirUri(String pSpecialSrcUri) {
    // For "/~air/S/a/b", the searches find the slashes at 5, 10 and 12, which gives "b". For
    // "/~air/S/a" the third search fails and null is returned. The segment after the sc:id is
    // skipped and is never part of the path.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return (vStart > 0) ? pSpecialSrcUri.substring(vStart+1) : null;
  }
  
  public static String extractScIdItemFromAirUri(String pSpecialSrcUri) {
    // Returns the segment between the second and third slash. The URI must contain a slash after
    // the sc:id, or substring throws.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    return pSpecialSrcUri.substring(vStart, vEnd);
  }
  
  public static boolean isPathResInAirUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    // If the second search fails, the third search starts at 0 and finds the leading slash, so
    // vStart is 0 and no path is reported.
    return vStart > 0;
  }
  
  public static String buildSpecialSrcUriAirNode(IValueSrcContent<?> pMasterNode) {
    StringBuilder vUri = new StringBuilder(64);
    vUri.append("/~air/"); //$NON-NLS-1$
    buildUriResAir(pMasterNode, vUri);
    return vUri.toString();
    
  }
  
  public static String buildSpecialSrcUriAirItem(IValueSrcContentId<?> pMasterNode) {
    return "/~air/" + pMasterNode.getPublicScId() + '/' + pMasterNode.getContentName(); //$NON-NLS-1$
  }
  
  protected static void buildUriResAir(IValueSrcContent<?> pMasterNode, StringBuilder pUri) {
    ValueRevLinksUUBsp<?> vParentLink = pMasterNode.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
    // Recursion stops at a node that has no parent, or whose parent lacks a PROXY extension. That
    // node's own sc:id opens the path and each node below adds its name. For example, C under
    // proxy P under a non-proxy root gives "/~air/<sc:id of P>/P/C".
    if(vParentLink == null || vParentLink.getLinker() == null || ((IValueSrcContent<?>) vParentLink.getLinker().getValue()).getExtension(WspOdbTypes.PROXY) == null) {
      // With assertions enabled, the node where recursion stops must have neither a DRV_SRC nor a
      // DRF_SRC extension.
      assert pMasterNode.getExtension(WspOdbTypes.DRV_SRC) == null;
      assert pMasterNode.getExtension(WspOdbTypes.DRF_SRC) == null;
      pUri.append(pMasterNode.getExtension(WspOdbTypes.SCID).getScId());
    } else {
      buildUriResAir((IValueSrcContent<?>) vParentLink.getLinker().getValue(), pUri);
    }
    pUri.append('/').append(pMasterNode.getContentName());
  }
  
  public OdbAirSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }
  
  public OdbAirSrcNode(OdbWspDefinition pWspDef, StatelessSrcNode pStateless) {
    super(pWspDef, buildSpecialSrcUriAirNode(pStateless.getMasterValue()));
    // The given stateless node is cached in the thread's retained objects under this node, so
    // getStatelessNode returns it without resolving the URI.
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, pStateless);
  }
  
  @Override
  public String getSrcId(boolean pCreateIfNone) {
    if(!pCreateIfNone && !isPathResInAirUri(fUri)) {
      // Sans création et sans chemin interne, l'id se déduit directement de l'uri
      return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdItemFromAirUri(fUri));
    }
    return super.getSrcId(pCreateIfNone);
  }
  
  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    // Only a result resolved by sc:id and inner path is written to the cache; hits from the
    // pending session or from the cache are returned as they are.
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if(vResult != null) return vResult;
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if(vResult != null) return vResult;
    vResult = getStatelessNodeFromScId(extractScIdItemFromAirUri(fUri));
    String vPathRes = extractPathResFromAirUri(fUri);
    if(vPathRes != null) {
      vResult = (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, vPathRes, false);
    }
    // This owner check never creates a proxy. A node from another workspace becomes the null node,
    // which is cached like any other result.
    if(pCheckWspOwner && checkOwnerWsp(vResult, false) == null) {
      vResult = newStatelessNodeNull();
    }
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) throws ScSecurityError {
    // Null or new nodes pass through unchanged. With pCreateProxy and proxies enabled, a node
    // under another root master is replaced by its proxy. Otherwise, a node whose root writable
    // RID differs from this workspace's RID gives null.
    if(pStatelessNode != null && !pStatelessNode.isNew()) {
      if(pCreateProxy && OdbTransientSrcNode.sEnableProxy) {
        if(!fWspDefinition.getRootRidMaster().equals(pStatelessNode.getWspRoot().getRidMaster())) {
          IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
          IValueSrcContentId<?> vResult;
          // Inside a transaction, the proxy is built on a separately acquired database, which is
          // closed in finally even on failure. The thread database's caches are then emptied.
          if(vDb.isInTransaction()) {
            IDatabase vNewDb = fWspDefinition.getDbDriver().acquireDatabase();
            try {
              OdbWspDefinition vWspDefBase = fWspDefinition.getWspProvider().getWspDefinition(pStatelessNode.getWspRoot().getContentName());
              // The node is bound to its owner's workspace definition before NetProxyEngine builds
              // the proxy for fWspDefinition.
              pStatelessNode.setWspDef(vWspDefBase);
              vResult = NetProxyEngine.getOrCreateProxy(pStatelessNode, vWspDefBase, vNewDb, fWspDefinition);
            } finally {
              vNewDb.close();
            }
            // On nettoie la session car elle était dans un autre contexte
            vDb.getRetainedObjects().clear();
            vDb.getLevel1Cache().clear();
          } else {
            OdbWspDefinition vWspDefBase = fWspDefinition.getWspProvider().getWspDefinition(pStatelessNode.getWspRoot().getContentName());
            pStatelessNode.setWspDef(vWspDefBase);
            vResult = NetProxyEngine.getOrCreateProxy(pStatelessNode, vWspDefBase, vDb, fWspDefinition);
          }
          // From here on, both the cache and the returned node hold the proxy's stateless node
          // instead of the foreign one.
          pStatelessNode = getStatelessNodeFromMaster(vResult);
          vDb.getRetainedObjects().put(this, pStatelessNode); // On remplace
        }
      } else if(!fWspDefinition.getWspRid().equals(pStatelessNode.getWspRoot().getRidWritable())) {
        return null; // node invalide ; ni autorisé ni demandé
      }
    }
    return pStatelessNode;
  }
  
}
