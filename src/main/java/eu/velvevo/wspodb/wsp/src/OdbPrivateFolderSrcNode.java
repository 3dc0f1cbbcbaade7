/*
 * Represents a writable node inside a private folder, whose content comes from its own root value
 * record. getStatelessNode resolves the node in order: first a pending session held by the
 * workspace definition, then a cache of retained objects on the thread-local database keyed by
 * this node, and finally by loading the root value, building stateless content from it and finding
 * the node by this node's URI. Nodes created through createWspSrcNode carry the same root id, so a
 * whole subtree resolves against one root value. The id and lifecycle aspects are withheld, and
 * history uses the private-folder controller.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * A "private folder": a writable node tree loaded from its own root value.
 * 
 */
public class OdbPrivateFolderSrcNode extends OdbWritableSrcNode implements ITrashedNodesAspect, IHistoryNodeAspect {

  /** the rootvalue of this private folder. */
  protected ORID     fPrivateFolderRootRid;

  public OdbPrivateFolderSrcNode(OdbWspDefinition pWspDefinition, String pUri, ORID pPrivateFolderRootRid) {
    super(pWspDefinition, pUri);
    fPrivateFolderRootRid = pPrivateFolderRootRid;
  }

  // *** SrcUriTree methods ***

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // no scId for a private folder node: null
    if (pDefinition == IIdAspect.TYPE) {
      return null;
    }
    // no Lifecycle for a private folder node: null
    if (pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    }
    // Every other aspect is resolved by the writable node.
    return super.getAspect(pDefinition);
  }

  @Override
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    // Passing the same root id lets child and sibling nodes load from this folder's root value,
    // not from elsewhere.
    return new OdbPrivateFolderSrcNode(fWspDefinition, pUri, fPrivateFolderRootRid);
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pEnhancedSecurity) {
    // pending session ?
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    // A pending session takes priority over both the cached and the freshly loaded node.
    if (vResult != null) {
      return vResult;
    }
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // already retrieved ?
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }
    // retrieve the privatefolder rootvalue.
    IValueSrcContent<?> vRootValue = (IValueSrcContent<?>) vDb.loadValue(fPrivateFolderRootRid);
    // The root content is detached from any parent link before the lookup, so fUri is searched
    // from the private folder's root.
    vResult = (StatelessSrcNode) fWspDefinition.createStatelessSrcContentFromValue(vRootValue).setNodeLnkParent(null).findNodeByUri(fUri);
    // Caching on the thread's database lets later calls on the same thread skip reloading the root
    // value.
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  @Override
  protected IHistoController getHistoController() {
    // History for these nodes goes to the private-folder controller rather than the general one.
    return fWspDefinition.getHistoControllerPrivateFolder();
  }
  
}
