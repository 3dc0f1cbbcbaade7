/*
 * Workspace source node whose child nodes and stateless data come from the workspace database.
 * Children under "/~annot/" become annotation nodes, and all others become nodes of this class.
 * The search aspect is answered by the workspace definition itself. Outside "/~versions/", the
 * stateless data is built from the workspace root record and cached per thread-local database.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.search.ISearchAspect;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;
import eu.velvevo.wspodb.wsp.src.OdbVersionSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

public class OdbVersionWspSrcNode extends OdbVersionSrcNode {

  public OdbVersionWspSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == ISearchAspect.TYPE) {
      return (T) fWspDefinition;
    } else {
      return super.getAspect(pDefinition);
    }
  }

  @Override
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    if (pUri.startsWith("/~annot/")) {
      return new OdbWspSrcAnnot(fWspDefinition, pUri);
    } else {
      return new OdbVersionWspSrcNode(fWspDefinition, pUri);
    }
  }

  @Override
  protected StatelessDatas getStatelessDatas() {
    if (fUri.startsWith("/~versions/")) {
      return super.getStatelessDatas();
    } else {
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      // Cached in the thread-local database's retained objects, keyed by this node, so later calls
      // on the same database reuse the first lookup.
      StatelessDatas vResult = (StatelessDatas) vDb.getRetainedObjects().get(this);
      if (vResult != null) {
        return vResult;
      } else {
        vResult = new StatelessDatas();
        IValueSrcContent<?> vWspValue = (IValueSrcContent<?>) vDb.loadValue(fWspDefinition.getRootRidMaster());
        // The parent link is set to null before the node at fUri is searched for from the root
        // content.
        vResult = new StatelessDatas((StatelessSrcNode) fWspDefinition.createStatelessSrcContentFromMaster(vWspValue).setNodeLnkParent(null).findNodeByUri(fUri), null);
        vDb.getRetainedObjects().put(this, vResult);
        return vResult;
      }
    }
  }

}
