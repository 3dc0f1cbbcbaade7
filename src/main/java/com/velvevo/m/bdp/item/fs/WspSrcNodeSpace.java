package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Noeud d'un espace d'un HWorkspaceFs : enveloppe le dossier de la source du workspace. Les noeuds retournés par les
 * recherches et listes sont à leur tour des noeuds du workspace (espace, item ou ressource d'item, selon leur uri).
 */
public class WspSrcNodeSpace extends SrcNodeWrapper implements IWspSrc {

  protected HWorkspaceFs fWsp;

  public WspSrcNodeSpace(HWorkspaceFs pWsp, ISrcNode pSubSource) {
    super(pSubSource);
    fWsp = pWsp;
  }

  /**
   * Le noeud du workspace qui représente pSubNode (un noeud de la source du workspace).
   */
  static ISrcNode wrapSubNode(HWorkspaceFs pWsp, ISrcNode pSubNode) {
    if (pSubNode == null) return null;
    String vUri = pSubNode.getSrcUri();
    // The wrapper depends on the uri shape, following the conventions of WspSrcUtil.
    switch (WspSrcUtil.getWspNodeType(vUri)) {
      case item: {
        synchronized (pWsp) {
          // Items go through the workspace's item cache, so every wrap of one item uri gives the
          // same node. Without a cache, the raw sub node is returned.
          XItemCache vCache = pWsp.xGetOrCreateItemCache(pSubNode);
          return vCache != null ? vCache.getSource() : pSubNode;
        }
      }
      case resource: {
        synchronized (pWsp) {
          // A resource shares the data of its containing item, whose cache is found by the item
          // uri.
          XItemCache vCache = pWsp.xGetOrCreateItemCache(WspSrcUtil.extractItemUri(vUri), false);
          return vCache != null ? new WspSrcNodeRes(pSubNode, vCache.getDatas()) : pSubNode;
        }
      }
      case wsp:
        // The root is never wrapped here. It is fetched from the workspace by the empty uri.
        return pWsp.findNodeByUri("");
      default:
        return new WspSrcNodeSpace(pWsp, pSubNode);
    }
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pNode) {
    return wrapSubNode(fWsp, pNode);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE) return fWsp;
    // the workspace's search executors (HWorkspaceFs.listExecutors)
    if (pDefinition == ISearchAspect.TYPE) return fWsp;
    // Answers both the WSPSRC aspect and any definition it can be used as.
    if (IWspSrc.WSPSRC_ASPECT_TYPE.isUsableAs(pDefinition)) return this;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public IWspSrc.WspNodeType getWspNodeType() {
    return IWspSrc.WspNodeType.space;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  /**
   * Le dossier supprimé, le workspace oublie les items qu'il contenait.
   */
  @Override
  public boolean removeSrc() throws Exception {
    // The workspace is told only when the sub node reports the folder was actually removed.
    boolean vResult = getSubSrcNode().removeSrc();
    if (vResult) {
      try {
        fWsp.onRemoveSpace(this, -1);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    return vResult;
  }

  @Override
  public String toString() {
    return "<wspSrcNodeSpace uri='" + getSrcUri() + "'/>";
  }
}
