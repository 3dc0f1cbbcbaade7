/*
 * Resolves read-only "/~ext/" URIs that reach a node of another, public workspace by its sc:id,
 * optionally followed by an inner path. The parsing helpers behave like the air ones.
 * getStatelessNode returns the null node unless the current workspace is an external iT. Otherwise
 * it tries the pending session, then a per-thread cache that is used only when the owner is
 * checked, then sc:id and path resolution. checkOwnerWsp accepts only nodes whose owner workspace
 * is public, and fillField builds the item's full URI in that workspace.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/** Implémentation pour les SrcContent de la forme : <p>
 * <ul>
 * <li> "/~ext/<public_scid_external_it>/<src_uri_start_from_network_root>"
 * </ul>
 */
public class OdbExternalSrcNode extends OdbReadOnlySrcNode {
  
  public static String extractPathResFromExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    // For "/~ext/S/a/b" this returns "b", because the segment after the sc:id is skipped. A URI
    // with no third slash yields null.
    return (vStart > 0) ? pSpecialSrcUri.substring(vStart+1) : null;
  }
  
  public static String extractScIdItemFromExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    // The URI must contain a slash after the sc:id, or substring throws.
    return pSpecialSrcUri.substring(vStart, vEnd);
  }
  
  public static boolean isPathResInExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return vStart > 0;
  }
  
  public static String buildSpecialSrcUriExtNode(IValueSrcContent<?> pNode) {
    return "/~ext/" + pNode.getExtension(WspOdbTypes.SCID).getScId() + '/' + pNode.getContentName(); //$NON-NLS-1$
  }

  public OdbExternalSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }
  
  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // With an inner path, the id is looked up without creation whatever pCreateIfNone says.
    // Otherwise it is built from the sc:id segment.
    if(isPathResInExtUri(fUri)) {
      return super.getSrcId(false);
    }
    return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdItemFromExtUri(fUri));
  }
  
  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    // The key is compared by reference, so only the IItemDataKeys constant itself matches; every
    // other key goes to the superclass.
    if(pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) {
      // The node is loaded only when the caller passed none, with the owner checked under enhanced
      // security, and it is returned so the caller can reuse it.
      if(pStatelessNode == null ) pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      // L'URI de l'item est construite à partir du nom du wsp racine du noeud suivi de l'URI du noeud.
      pFieldsToCollect.setData(pDataKey, WspUri.buildFullUri(pStatelessNode.findNodeByUri("").getContentName(), pStatelessNode.getSrcUri(), null)); //$NON-NLS-1$
    } else {
      super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
    }
    return pStatelessNode;
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    if(!fWspDefinition.isExtIt()) return newStatelessNodeNull(); // Si l'iT courante n'est pas publique, pas de lien externe
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if(vResult != null) return vResult;
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // The cache is read and written only when the owner is checked, so unchecked lookups never see
    // or store a cached result.
    vResult = pCheckWspOwner ? (StatelessSrcNode) vDb.getRetainedObjects().get(this) : null;
    if(vResult != null) return vResult;
    vResult = getStatelessNodeFromScId(extractScIdItemFromExtUri(fUri));
    // A node in a non-public workspace becomes null here, then the null node, and no path walk is
    // done.
    if(vResult != null && pCheckWspOwner) {
      vResult = checkOwnerWsp(vResult, false);
    }
    if(vResult != null) {
      String vPathRes = extractPathResFromExtUri(fUri);
      if(vPathRes != null) {
        vResult = (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, vPathRes, false);
      }
    } else {
      vResult = newStatelessNodeNull();
    }
    if(pCheckWspOwner) vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) throws ScSecurityError {
    if(pStatelessNode != null && !pStatelessNode.isNew()) {
      // Le wsp propriétaire du noeud doit être public
      OdbWspDefinition vOtherWspDef = fWspDefinition.getWspProvider().getWspDefinition(pStatelessNode.getWspRoot().getContentName());
      // pCreateProxy is ignored: an external node is only accepted or rejected, never replaced by
      // a proxy.
      if(!vOtherWspDef.isPublicWsp()) {
        return null;
      }
    }
    return pStatelessNode;
  }
  
}
