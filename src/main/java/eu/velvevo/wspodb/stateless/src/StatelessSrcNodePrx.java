/*
 * Node for a value carrying the PROXY extension. Its public id, clone type and clone properties
 * all come from that extension. When it has no parent, it builds its workspace root from the
 * proxy's workspace link and places itself in the air under /~air/ plus the public id.
 */
package eu.velvevo.wspodb.stateless.src;

import com.velvevo.src.feature.clone.ECloneType;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.prx.ECloneMode;
import eu.velvevo.wspodb.struct.lib.prx.ValueClone;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

public class StatelessSrcNodePrx extends StatelessSrcNodeId {

  public static StatelessSrcNodePrx getProxyFromValue(IValueSrcContent<?> pValue, OdbWspDefinition pWspDef) {
    final StatelessSrcNodePrx vResult = new StatelessSrcNodePrx(pValue, pWspDef);
    return vResult;
  }

  protected StatelessSrcNodePrx(IValueSrcContent<?> pValue, OdbWspDefinition pWspDef) {
    super(pValue, pWspDef);
  }

  /**
   * pCreateIfNone plays no part; the id is read from the proxy extension on every call.
   */
  @Override
  public String getPublicScId(boolean pCreateIfNone) {
    return getMasterValue().getExtension(WspOdbTypes.PROXY).getPublicScId();
  }

  @Override
  public StatelessSrcNode moveToAir() {
    // A node already in the air is left as is: a warning is logged and null is returned.
    if (isAirNode()) {
      LogMgr.publishException("Already air node : " + this, ILogMsg.LogType.Warning);
      return null;
    }
    // Enlève de l'axe hierarchique
    detachNodeFromParentContext(this);
    // le met à la racine de l'air
    final StatelessSrcNode vWspRoot = getWspRoot();
    // The root's URI becomes /~air/ plus the proxy's public id, so public id abc gives /~air/abc.
    getWspRoot().forceSrcUri("/~air/".concat(getMasterValue().getExtension(WspOdbTypes.PROXY).getPublicScId()));
    // Le met dans l'air
    setNodeLnkParent(vWspRoot);
    return this;
  }

  @Override
  public ECloneType getCloneType() {
    final ValueClone vCl = getCloneProps();
    if (vCl == null) {
      return null;
    }
    // No clone properties means no clone type. The automatic mode maps to prxAuto, and any other
    // mode maps to prx.
    return vCl.getCloneMode() == ECloneMode.automatic ? ECloneType.prxAuto : ECloneType.prx;
  }

  @Override
  protected ValueClone getCloneProps() {
    return getMasterValue().getExtension(WspOdbTypes.PROXY);
  }

  @Override
  public StatelessSrcNode getWspRoot() {
    // Cas particulier des proxy qui pointe dans l'air d'un autre wsp...
    // On va chercher l'origine puis creer le statelessNodeId dirrectement via le wsp->srcId
    if (fParent == null) {
      IValueSrcContent<?> vWspValue = (IValueSrcContent<?>) getMasterValue().getExtension(WspOdbTypes.PROXY).getWspLink().getLinked().getValue();
      StatelessSrcNodeId vWspRoot = new StatelessSrcNodeId(vWspValue, fWspDef);
      vWspRoot.forceSrcUri("/~air/".concat(getPublicScId(false)));
      setNodeLnkParent(vWspRoot);
    }
    return super.getWspRoot();
  }
}
